// Stand-in for the Elviza mediation core's native-ad listener (the host SDK is not had here).
package com.elviza.android.ads;

import android.view.View;

public interface MediationNativeAdListener {
    void onNativeAdLoaded(Mediator mediator, Object ad);

    void onNativeAdFailed(Mediator mediator, int code, String message);

    void onNativeAdImpression(Mediator mediator);

    void onNativeAdClicked(Mediator mediator, View view);
}
