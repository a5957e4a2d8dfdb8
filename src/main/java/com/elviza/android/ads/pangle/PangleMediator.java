/*
 * Adapts the Pangle ad SDK to the mediation framework for banner, interstitial, rewarded video and
 * native ads. A load request first requires that the SDK has already initialized, then sets the
 * COPPA flag and dispatches on the partner type to a loader. Each loader looks in the shared Cache
 * under the partner name, a type-specific key and the placement, and otherwise requests a fresh ad
 * from the SDK, caches it and reports it to the matching listener. Rendering banners and native
 * views takes the cached ad and removes it. Showing full-screen ads is handed to helper classes
 * that read state through the package accessors here.
 */
package com.elviza.android.ads.pangle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;

import java.util.List;

public class PangleMediator extends Mediator {
    static final String TAG = "PangleMediator";
    /**
     * Intent extra keys, broadcast action and event names shared with the show activity, which
     * reads the partner name and placement extras and sends each event under PANGLE_EVENT_ACTION
     * with its name in EVENT_NAME_KEY.
     */
    static final String PLACEMENT_KEY = "placement";
    static final String PARTNER_NAME_KEY = "partner_name";
    static final String PANGLE_EVENT_ACTION = "com.elviza.android.ads.pangle.PangleEvent";
    static final String IMPRESSION_EVENT = "impression";
    static final String DESTROYED_EVENT = "destroyed";
    static final String COMPLETED_EVENT = "completed";
    static final String VIDEO_ERROR_EVENT = "videoError";
    static final String CLICKED_EVENT = "clicked";
    static final String ERROR_EVENT = "error";
    static final String NO_CACHE_ERROR_EVENT = "no_cache_error";
    static final String EVENT_NAME_KEY = "pangle_event_name";

    public PangleMediator(Partner partner, Context context) {
        super(partner, context);
    }

    public PangleMediator(SspInitPartnerV4 initPartnerV4, Context context) {
        super(initPartnerV4, context);
    }

    @Override
    public void init(Context context, List<Partner> partnerList) {
        // A null or empty partner list leaves the SDK uninitialized; otherwise only the first
        // partner's app id is used.
        if(partnerList == null || partnerList.isEmpty()
                ) {
            return;
        }
        // Passing false means init only, with no ad load; an init failure is then tracked as an
        // "fti" event instead of being sent to a listener.
        initSdk(context, partnerList.get(0).getAppId(), false);
    }

    @Override
    protected void initV4(Context context, SspInitPartnerV4 initPartnerV4) {
        // The SDK is initialized only if the device country matches one of the partner's supported
        // codes or test mode is enabled. Any exception during the check, such as a null country
        // list or null country, counts as unsupported and is logged.
        boolean isCountrySupported = false;
        try {
            for (String countryCode : initPartnerV4.supportedCountries) {
                if(getCountry().equals(countryCode)) {
                    isCountrySupported = true;
                    break;
                }
            }
        } catch (Throwable t) {
            isCountrySupported = false;
            ChocolateLogger.e(TAG, "initV4 failed", t);
        }
        ChocolateLogger.i(TAG, "initV4. isCountrySupported: " + isCountrySupported);
        if(isCountrySupported || ElviZaAds.isTestModeEnabled()) {
            initSdk(context, initPartnerV4.appId, false);
        }
    }

    @Override
    protected boolean isBannerSupported() {
        // Only the 320x50 banner and 300x250 medium rectangle sizes are accepted.
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            return true;
        }
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return true;
        }
        return false;
    }

    @Override
    public void loadInterstitialAd() {
        // Loading needs an already initialized SDK; otherwise the listener gets code 8 with null
        // details and no init is attempted from here.
        if(!TTAdSdk.isInitSuccess()) {
            if(mInterstitialListener!= null) {
                mInterstitialListener.onInterstitialFailed(this,
                        null,
                        8,
                        null);
            }
            return;
        }
        // Sets COPPA and then dispatches to the loader for the partner type.
        initSdkAndLoad();
    }

    @Override
    public void loadNativeAd() {
        if(!TTAdSdk.isInitSuccess()) {
            if(nativeAdListener!= null) {
                nativeAdListener.onNativeAdFailed(this,
                        8,
                        null);
            }
            return;
        }
        initSdkAndLoad();
    }

    @Override
    public void loadRewardedAd() {
        if(!TTAdSdk.isInitSuccess()) {
            if(mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this,
                        null,
                        8,
                        null);
            }
            return;
        }
        initSdkAndLoad();
    }

    @Override
    public View renderNativeAdView() {
        // The express ad cached by loadBanner under the ad size key is rendered into a container
        // that starts empty and is filled only when onRenderSuccess arrives. The ad is removed
        // from the cache right after render is started, so the next banner load requests a new
        // one.
        if(mPartner.getType().equals("banner")) {
            final FrameLayout container = new FrameLayout(mContext);
            final TTNativeExpressAd ad = (TTNativeExpressAd)Cache.getAdObject(mPartner.getPartnerName(),
                    mAdSize.toString(),
                    mPlacement);
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int i) {
                    ChocolateLogger.i(TAG, "onAdClicked");
                    // Clicks are the only interaction forwarded to the banner listener; show and
                    // render failure are just logged.
                    mBannerListener.onBannerAdClicked(PangleMediator.this, view);
                }

                @Override
                public void onAdShow(View view, int i) {
                    ChocolateLogger.i(TAG, "onAdShow");
                }

                @Override
                public void onRenderFail(View view, String s, int i) {
                    ChocolateLogger.e(TAG, "onRenderFail. msg: " + s + " code: " + i);
                }

                @Override
                public void onRenderSuccess(View view, float v, float v1) {
                    ChocolateLogger.i(TAG, "onRenderSuccess. width=" + v + " height: " + v1);
                    // Clearing first means a repeated render success replaces the ad view instead
                    // of stacking a second one.
                    container.removeAllViews();
                    container.addView(view);
                }
            });
            ad.render();
            Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            return container;
        } else if(mPartner.getType().equals("native")) {
            // The native cache key is the type plus the template, the same key loadNative stores
            // under; the ad is removed before the view is built so it is not shown twice.
            TTFeedAd feedAd = (TTFeedAd)Cache.getAdObject(mPartner.getPartnerName(),
                    mPartner.getType() + template,
                    mPlacement);
            Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType() + template,
                    mPlacement);
            return PangleNativeAdHelper.createNativeAdView(mContext, this, nativeAdListener, feedAd, template);
        } else {
            ChocolateLogger.e(TAG, "renderNativeAdView. unknown ad type: " + mPartner.getType());
        }
        // Any type other than banner or native yields no view.
        return null;
    }

    @Override
    protected void destroyNative() {

    }

    @Override
    protected void clear() {

    }

    @Override
    protected boolean isConcurrentRequestAllowed(String location) {
        // a NOP for Pangle
        return true;
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    protected int minSDKIntVersion() {
        return 19;
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void showBannerAd() {
       // Same rule as the other loads: without a prior successful init, the banner listener gets
       // code 8.
       if(!TTAdSdk.isInitSuccess()) {
           if(mBannerListener != null) {
               mBannerListener.onBannerAdFailed(this,
                       null,
                       8,
                       null);
           }
           return;
       }
        initSdkAndLoad();
    }

    @Override
    public void showInterstitialAd() {
        // Each show builds a new helper around this mediator, which reads the placement, context
        // and listeners through the package accessors.
        new PangleInterstitialHelper(this).show();
    }

    @Override
    protected void showPushdownAd() {
    }

    @Override
    public void showRewardedAd() {
        new PangleRewardedHelper(this).show();
    }

    private void loadInterstitial() {
        // Interstitials are cached under the partner type rather than a size or template. A cached
        // ad is reported as loaded straight away and is not removed here.
        TTFullScreenVideoAd fullScreenVideoAd = (TTFullScreenVideoAd)
                Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if(fullScreenVideoAd!= null) {
            ChocolateLogger.i(TAG, "interstitial. found interstitial ad in cache.");
            MediationInterstitialListener listener = mInterstitialListener;
            if(listener != null) {
                listener.onInterstitialLoaded(this, fullScreenVideoAd);
            }
            return;
        }
        // A new TTAdNative is created per request, and the slot carries only the partner's
        // placement as its code id.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mContext);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .build();
        mTTAdNative.loadFullScreenVideoAd(adSlot,
                new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int i, String s) {
                        ChocolateLogger.e(TAG, "interstitial onError. code: "  + i + " msg: " + s);
                        // The listener is read once into a local so the null check and the call
                        // see the same value. Failures report code 0 with the SDK code as text, so
                        // SDK code 123 arrives as message "123".
                        MediationInterstitialListener listener = mInterstitialListener;
                        if(listener != null) {
                            listener.onInterstitialFailed(PangleMediator.this,
                                    null,
                                    0,
                                    "" + i);
                        }
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                        ChocolateLogger.i(TAG, "interstitial onFullScreenVideoAdLoad. ");
                        // The ad is stored before the listener hears of it, so a later load with
                        // the same key finds it in the cache.
                        Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement,
                                ttFullScreenVideoAd);
                        MediationInterstitialListener listener = mInterstitialListener;
                        if(listener != null) {
                            listener.onInterstitialLoaded(PangleMediator.this, ttFullScreenVideoAd);
                        }
                    }

                    @Override
                    public void onFullScreenVideoCached() {
                        // Only logged; the load was already reported in onFullScreenVideoAdLoad.
                        ChocolateLogger.i(TAG, "interstitial onFullScreenVideoCached. ");
                    }
                });
    }

    private void loadNative() {
        // The template is appended to the type so native ads for different templates are cached
        // apart.
        TTFeedAd cachedAd = (TTFeedAd)Cache.getAdObject(mPartner.getPartnerName(),
                mPartner.getType() + template, mPlacement);
        if(cachedAd != null) {
            ChocolateLogger.i(TAG, "native ad found in cache. template: " + template);
            nativeAdListener.onNativeAdLoaded(this, cachedAd);
            return;
        }

        TTAdNative nativeAdNative = TTAdSdk.getAdManager().createAdNative(mContext);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(mPartner.getAdPlacement()).build();
        nativeAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                ChocolateLogger.e(TAG, "native ad onError. code: " + i + " msg: " + s);
                nativeAdListener.onNativeAdFailed(PangleMediator.this,
                        0,
                        "" + i);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // A null or empty result is reported as a failure with the message "empty", as
                // for banners.
                if(list == null || list.isEmpty()) {
                    // Failure uses code 0, like the SDK error path.
                    nativeAdListener.onNativeAdFailed(PangleMediator.this,
                            0,
                            "empty");
                    return;
                }
                // Only the first feed ad is kept; any others in the list are dropped.
                TTFeedAd ttFeedAd = list.get(0);
                ChocolateLogger.i(TAG, "native ad onFeedAdLoad ");
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType() + template,
                        mPlacement, ttFeedAd);
                nativeAdListener.onNativeAdLoaded(
                        PangleMediator.this,
                        ttFeedAd);
            }
        });
    }

    private void loadRewarded() {
        // With partner type "rewardvideo", this is the same key PangleRewardedAdActivity reads and
        // then removes once playback starts, so a shown ad is not served again.
        TTRewardVideoAd cachedRewardedAd = (TTRewardVideoAd)
                Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if(cachedRewardedAd != null) {
            ChocolateLogger.i(TAG,
                    "rewarded. found rewarded ad in cache.");
            MediationRewardVideoListener listener = mMediationRewardVideoListener;
            if(listener != null) {
                listener.onRewardedVideoLoaded(this, cachedRewardedAd);
            }
            return;
        }
        TTAdNative mTTAdNative  = TTAdSdk.getAdManager().createAdNative(mContext);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(mPartner.getAdPlacement()).build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                ChocolateLogger.e(TAG, "rewarded onError. code: " + i + " msg: " + s);
                MediationRewardVideoListener listener = mMediationRewardVideoListener;
                if(listener != null) {
                    listener.onRewardedVideoFailed(PangleMediator.this,
                            null,
                            0,
                            "" + i);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                ChocolateLogger.i(TAG, "onRewardVideoAdLoad");
                // Cached before notifying, so the show activity can find it under the same partner
                // name, type and placement.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement,
                        ttRewardVideoAd);
                MediationRewardVideoListener listener = mMediationRewardVideoListener;
                if(listener != null) {
                    listener.onRewardedVideoLoaded(PangleMediator.this, ttRewardVideoAd);
                }
            }

            @Override
            public void onRewardVideoCached() {
                // Only logged; the load was already reported in onRewardVideoAdLoad.
                ChocolateLogger.i(TAG, "onRewardVideoCached");
            }
        });
    }

    private void loadBanner() {
        // The cache lookup is guarded so that any failure, such as an object of another class
        // under the size key, falls through to a fresh request.
        try {
            TTNativeExpressAd cachedBanner = (TTNativeExpressAd)
                    Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if(cachedBanner != null) {
                ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: "
                        + cachedBanner + " for key: " + mPartner.getPartnerName()
                        + " " + mAdSize.toString());
                mBannerListener.onBannerAdLoaded(this, cachedBanner);
                return;
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "cached banner ad failed: " + t);
        }

        TTAdNative mTTAdNative  = TTAdSdk.getAdManager().createAdNative(mContext);
        // The requested express view size comes from the mediator's configured ad size.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .setExpressViewAcceptedSize(mAdSize.getWidth(), mAdSize.getHeight()) //期望模板广告view的size,单位dp
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                ChocolateLogger.e(TAG, "onError. banner failed. code: " + i + " message: " + s);
                mBannerListener.onBannerAdFailed(PangleMediator.this,
                        null,
                        0,
                        "" + i);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // A null or empty result is reported as a failure with message "empty"; otherwise
                // only the first ad is cached under the size key that renderNativeAdView reads.
                if(list != null && !list.isEmpty()) {
                    ChocolateLogger.i(TAG, "onNativeExpressAdLoad. cached banner ad.");
                    TTNativeExpressAd ad = list.get(0);
                    Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString()
                            ,  mPlacement, ad);
                    mBannerListener.onBannerAdLoaded(PangleMediator.this, ad);
                } else {
                    ChocolateLogger.i(TAG, "onNativeExpressAdLoad. no banner ads.");
                    mBannerListener.onBannerAdFailed(PangleMediator.this,
                            null,
                            0,
                            "empty");
                }
            }
        });
    }

    /***
     * Applies the COPPA flag, then initializes the SDK and loads the ad for the partner type.
     */
    private void initSdkAndLoad() {
        // COPPA is set on every ad request, before the load, because the config given at init
        // always sets coppa 0.
        TTAdSdk.setCoppa(mLvdoAdRequest.isCOPPAEnabled() ? 1 : 0);
        // True requests a load after init, and on init failure the listener for the partner type
        // is told instead of tracking an event.
        initSdk(mContext, mPartner.getAppId(), true);
    }

    String getPlacement() {
        return mPlacement;
    }

    // for the show helpers
    Context getContext() {
        return mContext;
    }

    String getPartnerName() {
        return mPartner.getPartnerName();
    }

    MediationInterstitialListener getInterstitialListener() {
        return mInterstitialListener;
    }

    MediationRewardVideoListener getRewardVideoListener() {
        return mMediationRewardVideoListener;
    }

    // for package private access
    void registerEventReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    // for package private access
    void unregisterEventReceiver(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    /**
     * The init config always sets coppa 0 and a single process; the per-request flag from
     * initSdkAndLoad is what reflects the request's COPPA setting.
     */
    private TTAdConfig buildAdConfig(String appId) {
        return new TTAdConfig.Builder()
                .appId(appId)
                .supportMultiProcess(false)
                .coppa(0)
                .build();
    }

    private void loadAdForType() {
        // Dispatches on the partner type string; any type other than the four below is ignored,
        // and no listener is called.
        switch (mPartner.getType()) {
            case "banner":
                loadBanner();
                break;
            case "interstitial":
                loadInterstitial();
                break;
            case "rewardvideo":
                loadRewarded();
                break;
            case "native":
                loadNative();
                break;
            default:
                break;
        }
    }

    /**
     * When the SDK is already initialized, init is skipped and the load, if requested, runs at
     * once. Otherwise init runs with the callback below, which decides between loading, reporting
     * or tracking.
     */
    private void initSdk(final Context context, final String appId, final boolean loadAfterInit) {
        if(TTAdSdk.isInitSuccess()) {
            ChocolateLogger.i(TAG, "already initialized. appId: " + appId);
            if(loadAfterInit) {
                loadAdForType();
            }
            return;
        }
        ChocolateLogger.i(TAG, "initializePangle. appId: " + appId);
        TTAdSdk.init(context, buildAdConfig(appId), new TTAdSdk.InitCallback() {
            @Override
            public void fail(int i, String s) {
                ChocolateLogger.w(TAG, "init fail. pangle code: " + i + " msg: " + s);
                // With no load pending, the failure is tracked against the partner id with the SDK
                // code as text; an exception while tracking is only logged.
                if(!loadAfterInit) {
                    try {
                        trackNonAuctionEvent(mContext,
                                mPartner.getPartnerId(),
                                "fti",
                                "" + i);
                    } catch (Throwable t) {
                        ChocolateLogger.e(TAG, "trackNonAuctionEvent failed", t);
                    }
                } else {
                    // With a load pending, the listener for the partner type gets code 0 and the
                    // SDK code as text, matching the loaders' own error reports.
                    switch (mPartner.getType()) {
                        case "banner":
                            mBannerListener.onBannerAdFailed(PangleMediator.this,
                                    null,
                                    0,
                                    "" + i);
                            break;
                        case "interstitial":
                            mInterstitialListener.onInterstitialFailed(PangleMediator.this,
                                    null,
                                    0,
                                    "" + i);
                            break;
                        case "rewardvideo":
                            mMediationRewardVideoListener.onRewardedVideoFailed(PangleMediator.this,
                                    null,
                                    0,
                                    "" + i);
                            break;
                        case "native":
                            nativeAdListener.onNativeAdFailed(PangleMediator.this,
                                    0,
                                    "" + i);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void success() {
                ChocolateLogger.i(TAG, "init success");
                // An init done from init or initV4 loads nothing; only a pending request triggers
                // the loader.
                if(loadAfterInit) {
                   loadAdForType();
                }
            }
        });
    }
}
