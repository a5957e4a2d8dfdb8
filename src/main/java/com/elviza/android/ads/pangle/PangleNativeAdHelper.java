/*
 * Builds a plain vertical view for a feed ad, with a title, a description and a call-to-action
 * button. It registers that view with the ad, so the SDK reports clicks and impressions, and these
 * are passed on to the mediation native listener.
 */
package com.elviza.android.ads.pangle;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationNativeAdListener;

import java.util.Arrays;

/**
 * Builds the view of a Pangle feed ad and reports its clicks and impression.
 */
final class PangleNativeAdHelper {
    /**
     * Static helper only; no instances are made.
     */
    private PangleNativeAdHelper() {
    }

    /**
     * Returns null after reporting a failure when feedAd is null. The listener must not be null,
     * because it is called without a check.
     */
    static View createNativeAdView(Context context, final PangleMediator mediator,
                                   final MediationNativeAdListener listener, TTFeedAd feedAd,
                                   String template) {
        if (feedAd == null) {
            ChocolateLogger.e(PangleMediator.TAG, "native. no cached ad for template: " + template);
            listener.onNativeAdFailed(mediator, 0, PangleMediator.NO_CACHE_ERROR_EVENT);
            return null;
        }
        // The views are built in code, so the ad needs no layout resource; the returned container
        // is what goes on screen.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(feedAd.getTitle());
        TextView description = new TextView(context);
        description.setText(feedAd.getDescription());
        Button action = new Button(context);
        action.setText(feedAd.getButtonText());
        container.addView(title);
        container.addView(description);
        container.addView(action);

        // The container is the registered ad view, and only the title and the button are
        // registered as click views.
        feedAd.registerViewForInteraction(container, Arrays.<View>asList(title, action),
                new TTFeedAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view) {
                        ChocolateLogger.i(PangleMediator.TAG, "native onAdClicked");
                        listener.onNativeAdClicked(mediator, view);
                    }

                    @Override
                    public void onAdShow() {
                        ChocolateLogger.i(PangleMediator.TAG, "native onAdShow");
                        // The impression comes from the SDK's onAdShow, not from building the
                        // view.
                        listener.onNativeAdImpression(mediator);
                    }
                });
        return container;
    }
}
