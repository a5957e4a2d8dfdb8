// Stand-in for the Elviza mediation core's banner listener (the host SDK is not had here).
package com.elviza.android.ads;

import android.view.View;

public interface MediationBannerListener {
    void onBannerAdLoaded(Mediator mediator, Object ad);

    void onBannerAdFailed(Mediator mediator, Object ad, int code, String message);

    void onBannerAdClicked(Mediator mediator, View view);
}
