// Stand-in for the Elviza mediation core's rewarded-video listener (the host SDK is not had here).
package com.elviza.android.ads;

public interface MediationRewardVideoListener {
    void onRewardedVideoLoaded(Mediator mediator, Object ad);

    void onRewardedVideoFailed(Mediator mediator, Object ad, int code, String message);

    void onRewardedVideoShown(Mediator mediator);

    void onRewardedVideoCompleted(Mediator mediator);

    void onRewardedVideoDismissed(Mediator mediator);
}
