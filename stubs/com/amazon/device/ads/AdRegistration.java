// Stand-in for Amazon Publisher Services' AdRegistration (an ad SDK, not rebuilt here): it records
// what the app configures so that it can be checked.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static final AdRegistration instance = new AdRegistration();
    public static String appKey;
    public static DTBAdNetworkInfo adNetworkInfo;
    public static String[] mraidSupportedVersions;
    public static MRAIDPolicy mraidPolicy;

    /**
     * Only records the key; the context is ignored, while the real SDK starts itself here.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
