// Stand-in for the Elviza mediation core's Mediator (the host SDK is not had here): the base of a
// partner adapter. The host sets the fields through the setters and calls the overrides.
package com.elviza.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

public abstract class Mediator {
    protected AdSize mAdSize;
    protected Partner mPartner;
    protected Context mContext;
    protected String mPlacement;
    protected String template;
    protected MediationInterstitialListener mInterstitialListener;
    protected MediationRewardVideoListener mMediationRewardVideoListener;
    protected MediationBannerListener mBannerListener;
    protected MediationNativeAdListener nativeAdListener;
    protected AdRequest mLvdoAdRequest;

    public Mediator(Partner partner, Context context) {
        mPartner = partner;
        mContext = context;
    }

    public Mediator(SspInitPartnerV4 initPartnerV4, Context context) {
        mContext = context;
    }

    public abstract void init(Context context, List<Partner> partnerList);

    protected abstract void initV4(Context context, SspInitPartnerV4 initPartnerV4);

    protected abstract boolean isBannerSupported();

    public abstract void loadInterstitialAd();

    public abstract void loadNativeAd();

    public abstract void loadRewardedAd();

    public abstract View renderNativeAdView();

    protected abstract void destroyNative();

    protected abstract void clear();

    protected abstract boolean isConcurrentRequestAllowed(String location);

    protected abstract boolean isGDPRReady();

    protected abstract int minSDKIntVersion();

    protected abstract void pause();

    protected abstract void resume();

    protected abstract void showBannerAd();

    public abstract void showInterstitialAd();

    protected abstract void showPushdownAd();

    public abstract void showRewardedAd();

    /** The device's country as the host sees it (ElviZaAds.setCountry). */
    protected String getCountry() {
        return ElviZaAds.country;
    }

    /** Records the event for the host (ElviZaAds.trackedEvents). */
    protected void trackNonAuctionEvent(Context context, String partnerId, String event, String value) {
        ElviZaAds.trackedEvents.add(Arrays.asList(partnerId, event, value));
    }

    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    // host side
    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setPlacement(String placement) {
        mPlacement = placement;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setAdRequest(AdRequest adRequest) {
        mLvdoAdRequest = adRequest;
    }

    public void setInterstitialListener(MediationInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    public void setRewardVideoListener(MediationRewardVideoListener listener) {
        mMediationRewardVideoListener = listener;
    }

    public void setBannerListener(MediationBannerListener listener) {
        mBannerListener = listener;
    }

    public void setNativeAdListener(MediationNativeAdListener listener) {
        nativeAdListener = listener;
    }
}
