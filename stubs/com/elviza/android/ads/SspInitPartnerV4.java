// Stand-in for the Elviza mediation core's SspInitPartnerV4 (the host SDK is not had here): a
// partner's start-up entry.
package com.elviza.android.ads;

public class SspInitPartnerV4 {
    public String appId;
    public String[] supportedCountries;
}
