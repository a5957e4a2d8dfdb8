// Stand-in for the Pangle SDK's rewarded video ad (an ad SDK, not had here). showRewardVideoAd
// calls onAdShow; the other public methods act as the video and the user.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd {
    private RewardAdInteractionListener listener;
    /** The activity the ad was shown on. */
    public Activity shownOn;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * No player opens here, unlike the real SDK, so later callbacks come only from the methods
     * below.
     */
    public void showRewardVideoAd(Activity activity) {
        shownOn = activity;
        listener.onAdShow();
    }

    public void videoComplete() {
        listener.onVideoComplete();
    }

    public void rewardVerify(boolean verified, int amount, String name) {
        listener.onRewardVerify(verified, amount, name);
    }

    public void videoError() {
        listener.onVideoError();
    }

    public void close() {
        listener.onAdClose();
    }
}
