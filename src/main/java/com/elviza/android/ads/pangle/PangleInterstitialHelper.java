/*
 * Shows the full-screen video ad stored in Cache for the mediator's partner and placement. The
 * SDK's show, click and close callbacks become the mediation listener's shown, clicked and
 * dismissed calls. When nothing is cached, it logs and reports a failure instead. The ad is taken
 * out of Cache right after the show is requested, so each load serves one show.
 */
package com.elviza.android.ads.pangle;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;

/**
 * Shows the cached full-screen video ad and reports it through the interstitial listener.
 */
final class PangleInterstitialHelper {
    private final PangleMediator mediator;

    PangleInterstitialHelper(PangleMediator mediator) {
        this.mediator = mediator;
    }

    /**
     * Needs an earlier load that put a TTFullScreenVideoAd under the same key; any other object
     * stored there makes the cast throw.
     */
    void show() {
        // The listener is read once, at show time, and may be null. Every report checks it, and
        // the ad still shows without one.
        final MediationInterstitialListener listener = mediator.getInterstitialListener();
        String partnerName = mediator.getPartnerName();
        // Same key as the load: partner type "interstitial".
        TTFullScreenVideoAd ad = (TTFullScreenVideoAd) Cache.getAdObject(partnerName,
                "interstitial", mediator.getPlacement());
        if (ad == null) {
            ChocolateLogger.e(PangleMediator.TAG, "interstitial. no cached ad to show");
            if (listener != null) {
                listener.onInterstitialFailed(mediator, null, 0, PangleMediator.NO_CACHE_ERROR_EVENT);
            }
            return;
        }
        // Set before showFullScreenVideoAd, so the onAdShow of this show reaches the listener.
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                ChocolateLogger.i(PangleMediator.TAG, "interstitial onAdShow");
                if (listener != null) {
                    listener.onInterstitialShown(mediator);
                }
            }

            @Override
            public void onAdVideoBarClick() {
                ChocolateLogger.i(PangleMediator.TAG, "interstitial onAdVideoBarClick");
                if (listener != null) {
                    listener.onInterstitialClicked(mediator);
                }
            }

            @Override
            public void onAdClose() {
                ChocolateLogger.i(PangleMediator.TAG, "interstitial onAdClose");
                if (listener != null) {
                    listener.onInterstitialDismissed(mediator);
                }
            }
        });
        Context context = mediator.getContext();
        // The SDK gets an Activity only when the mediator's context is one; any other context is
        // passed as null.
        ad.showFullScreenVideoAd(context instanceof Activity ? (Activity) context : null);
        // Each cached ad is shown once.
        Cache.removeAdObject(partnerName, "interstitial", mediator.getPlacement());
    }
}
