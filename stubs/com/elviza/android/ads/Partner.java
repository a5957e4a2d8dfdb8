// Stand-in for the Elviza mediation core's Partner (the host SDK is not had here): one partner
// entry of the host's configuration.
package com.elviza.android.ads;

public class Partner {
    private final String partnerId;
    private final String partnerName;
    private final String type;
    private final String appId;
    private final String adPlacement;

    public Partner(String partnerId, String partnerName, String type, String appId, String adPlacement) {
        this.partnerId = partnerId;
        this.partnerName = partnerName;
        this.type = type;
        this.appId = appId;
        this.adPlacement = adPlacement;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    /** "banner", "interstitial", "rewardvideo" or "native". */
    public String getType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }

    public String getAdPlacement() {
        return adPlacement;
    }
}
