// Stand-in for the Pangle SDK's ad manager (an ad SDK, not had here): makes the loader.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TTAdManager {
    TTAdManager() {
    }

    /**
     * Loads here never touch the network: the listener is called on the calling thread before the
     * load returns, where the real SDK answers after fetching an ad.
     */
    public TTAdNative createAdNative(Context context) {
        return new Loader(context);
    }

    /** Answers each load at once, as TTAdSdk's test controls say. */
    private static final class Loader implements TTAdNative {
        private final Context context;

        Loader(Context context) {
            this.context = context;
        }

        private static boolean failed(AdSlot slot) {
            TTAdSdk.requests.add(slot);
            return TTAdSdk.loadErrorCode != 0;
        }

        @Override
        public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
            if (failed(slot)) {
                listener.onError(TTAdSdk.loadErrorCode, "load failed");
                return;
            }
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            listener.onFullScreenVideoCached();
        }

        @Override
        public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
            if (failed(slot)) {
                listener.onError(TTAdSdk.loadErrorCode, "load failed");
                return;
            }
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            listener.onRewardVideoCached();
        }

        @Override
        public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
            if (failed(slot)) {
                listener.onError(TTAdSdk.loadErrorCode, "load failed");
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            if (!TTAdSdk.emptyFill) {
                ads.add(new TTFeedAd(slot.getCodeId()));
            }
            listener.onFeedAdLoad(ads);
        }

        @Override
        public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            if (failed(slot)) {
                listener.onError(TTAdSdk.loadErrorCode, "load failed");
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            if (!TTAdSdk.emptyFill) {
                ads.add(new TTNativeExpressAd(context, slot));
            }
            listener.onNativeExpressAdLoad(ads);
        }
    }
}
