/*
 * Shows a cached Pangle rewarded video full screen and relays its lifecycle as local broadcasts.
 * onCreate looks up the ad under the partner name and placement from the intent extras with key
 * "rewardvideo". It then attaches a listener that maps SDK callbacks to event names, starts
 * playback and removes the ad from the cache. A missing ad sends the error event and closes the
 * activity at once.
 */
package com.elviza.android.ads.pangle;

import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elviza.android.ads.AbstractElvizaActivity;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PangleRewardedAdActivity extends AbstractElvizaActivity {
    private static final String TAG = "PangleMediatorRA";
    /**
     * Lets only the first of onVideoComplete and onRewardVerify decide the outcome, so at most one
     * completed event is sent per activity.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String partnerName = getIntent().getStringExtra(PangleMediator.PARTNER_NAME_KEY);
        // With no placement extra the lookup uses a null placement, matching ads cached with a
        // null placement.
        String placement = getIntent().hasExtra(PangleMediator.PLACEMENT_KEY) ?
                getIntent().getStringExtra(PangleMediator.PLACEMENT_KEY)
                : null;
        TTRewardVideoAd ttRewardVideoAd = (TTRewardVideoAd)Cache
                .getAdObject(partnerName, "rewardvideo", placement);
        if (ttRewardVideoAd == null) {
            ChocolateLogger.e(TAG, "ttRewardVideoAd is null");
            sendEventBroadcast(PangleMediator.ERROR_EVENT);
            finish();
            return;
        }
        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                ChocolateLogger.i(TAG, "onAdShow");
                sendEventBroadcast(PangleMediator.IMPRESSION_EVENT);
            }

            @Override
            public void onAdVideoBarClick() {
                ChocolateLogger.i(TAG, "onAdVideoBarClick");
            }

            @Override
            public void onAdClose() {
                ChocolateLogger.i(TAG, "onAdClose");
                // Closing sends the destroyed event and ends the activity.
                sendEventBroadcast(PangleMediator.DESTROYED_EVENT);
                finish();
            }

            @Override
            public void onVideoComplete() {
                // If the video completes first, the completed event is sent and a later reward
                // verification is ignored.
                if(rewardGranted.compareAndSet(false, true)) {
                    ChocolateLogger.i(TAG, "onVideoComplete");
                    sendEventBroadcast(PangleMediator.COMPLETED_EVENT);
                }
            }

            @Override
            public void onVideoError() {
                ChocolateLogger.i(TAG, "onVideoError");
                // A video error ends the activity; no completed event follows unless one was
                // already sent.
                sendEventBroadcast(PangleMediator.VIDEO_ERROR_EVENT);
                finish();
            }

            public void onRewardVerify(boolean b, int i, String s) {
                // A failed verification takes the flag without the event, so no reward follows.
                if(rewardGranted.compareAndSet(false, true) && b) {
                    ChocolateLogger.i(TAG, "onRewardVerify");
                    sendEventBroadcast(PangleMediator.COMPLETED_EVENT);
                }
            }

            @Override
            public void onSkippedVideo() {
                ChocolateLogger.i(TAG, "onSkippedVideo");
            }
        });
        ttRewardVideoAd.showRewardVideoAd(this);
        // Removed after playback starts, so a later rewarded load requests a new ad instead of
        // reusing this one.
        Cache.removeAdObject(partnerName, "rewardvideo", placement);
    }

    @Override
    public void onBackPressed() {
        // intentionally empty
    }

    private void sendEventBroadcast(String event) {
        // Events go out as local broadcasts with action PANGLE_EVENT_ACTION and the event name in
        // EVENT_NAME_KEY.
        Intent intent = new Intent(PangleMediator.PANGLE_EVENT_ACTION);
        intent.putExtra(PangleMediator.EVENT_NAME_KEY, event);
        sendLocalBroadcast(intent);
    }
}
