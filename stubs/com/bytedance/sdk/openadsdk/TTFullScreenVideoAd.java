// Stand-in for the Pangle SDK's full-screen video ad (an ad SDK, not had here). show... calls
// onAdShow; click() and close() act as the user.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;
    /** The activity the ad was shown on (null if none was given). */
    public Activity shownOn;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * No player opens here, unlike the real SDK, which shows the video itself.
     */
    public void showFullScreenVideoAd(Activity activity) {
        shownOn = activity;
        if (listener != null) {
            listener.onAdShow();
        }
    }

    public void click() {
        if (listener != null) {
            listener.onAdVideoBarClick();
        }
    }

    public void close() {
        if (listener != null) {
            listener.onAdClose();
        }
    }
}
