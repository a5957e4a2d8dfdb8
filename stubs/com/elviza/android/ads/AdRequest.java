// Stand-in for the Elviza mediation core's ad request (the host SDK is not had here): what the
// host asks of a load.
package com.elviza.android.ads;

public class AdRequest {
    private final boolean coppaEnabled;

    public AdRequest(boolean coppaEnabled) {
        this.coppaEnabled = coppaEnabled;
    }

    public boolean isCOPPAEnabled() {
        return coppaEnabled;
    }
}
