// Stand-in for the Elviza mediation core's interstitial listener (the host SDK is not had here).
package com.elviza.android.ads;

public interface MediationInterstitialListener {
    void onInterstitialLoaded(Mediator mediator, Object ad);

    void onInterstitialFailed(Mediator mediator, Object ad, int code, String message);

    void onInterstitialShown(Mediator mediator);

    void onInterstitialClicked(Mediator mediator);

    void onInterstitialDismissed(Mediator mediator);
}
