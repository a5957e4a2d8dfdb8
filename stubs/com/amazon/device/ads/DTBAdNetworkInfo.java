// Stand-in for Amazon Publisher Services' DTBAdNetworkInfo (an ad SDK, not rebuilt here).
package com.amazon.device.ads;

public final class DTBAdNetworkInfo {
    public final DTBAdNetwork adNetwork;

    public DTBAdNetworkInfo(DTBAdNetwork adNetwork) {
        this.adNetwork = adNetwork;
    }
}
