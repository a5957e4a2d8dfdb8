// Stand-in for the Elviza mediation core's ElviZaAds (the host SDK is not had here): test mode,
// the country the host sees, the events partners track, and the host's calls into a mediator.
package com.elviza.android.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ElviZaAds {
    static boolean testMode;
    static String country = Locale.getDefault().getCountry();
    /** trackNonAuctionEvent calls: [partnerId, event, value]. */
    public static final List<List<String>> trackedEvents = new ArrayList<>();

    private ElviZaAds() {
    }

    public static boolean isTestModeEnabled() {
        return testMode;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void setCountry(String countryCode) {
        country = countryCode;
    }

    /** Starts a partner from its start-up entry. */
    public static void initV4(Mediator mediator, Context context, SspInitPartnerV4 partner) {
        mediator.initV4(context, partner);
    }

    /** Loads a banner; renderNativeAdView then gives its view. */
    public static void loadBanner(Mediator mediator) {
        mediator.showBannerAd();
    }
}
