/*
 * Drives PangleMediator through init, load and show for interstitial, rewarded video, banner and
 * native ads under Robolectric. Each test builds a mediator the way the host configures one, and
 * usually starts the Pangle SDK before loading. The one listener turns every callback into a text
 * entry in events and keeps every loaded ad object in ads, so tests can assert the exact callback
 * order and object identity. TTAdSdk, Cache and ElviZaAds keep process-wide state, which reset
 * clears before each test. Show paths are driven by calling the ad object's click, close and video
 * methods, then idling the main looper.
 */
package com.elviza.android.ads.pangle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.elviza.android.ads.AdRequest
import com.elviza.android.ads.AdSize
import com.elviza.android.ads.Cache
import com.elviza.android.ads.ElviZaAds
import com.elviza.android.ads.MediationBannerListener
import com.elviza.android.ads.MediationInterstitialListener
import com.elviza.android.ads.MediationNativeAdListener
import com.elviza.android.ads.MediationRewardVideoListener
import com.elviza.android.ads.Mediator
import com.elviza.android.ads.Partner
import com.elviza.android.ads.SspInitPartnerV4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the mediator as the Elviza host does, on the host's and Pangle's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PangleMediatorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ordered callback log. Failure entries read "<kind>Failed <code> <msg>", so a null message
     * appears as the text null.
     */
    private val events = mutableListOf<String>()
    /**
     * Ad objects from the load callbacks, in order. Tests pair entries by index to check that a
     * second load hands back the same object.
     */
    private val ads = mutableListOf<Any?>()

    /**
     * One object implements all four listener interfaces and is set for every kind, so a single
     * log shows the order across kinds. Rewarded events use the prefix rewarded, not the partner
     * type rewardvideo.
     */
    private val listener = object : MediationInterstitialListener, MediationRewardVideoListener,
        MediationBannerListener, MediationNativeAdListener {
        override fun onInterstitialLoaded(m: Mediator, ad: Any?) { events += "interstitialLoaded"; ads += ad }
        override fun onInterstitialFailed(m: Mediator, ad: Any?, code: Int, msg: String?) { events += "interstitialFailed $code $msg" }
        override fun onInterstitialShown(m: Mediator) { events += "interstitialShown" }
        override fun onInterstitialClicked(m: Mediator) { events += "interstitialClicked" }
        override fun onInterstitialDismissed(m: Mediator) { events += "interstitialDismissed" }
        override fun onRewardedVideoLoaded(m: Mediator, ad: Any?) { events += "rewardedLoaded"; ads += ad }
        override fun onRewardedVideoFailed(m: Mediator, ad: Any?, code: Int, msg: String?) { events += "rewardedFailed $code $msg" }
        override fun onRewardedVideoShown(m: Mediator) { events += "rewardedShown" }
        override fun onRewardedVideoCompleted(m: Mediator) { events += "rewardedCompleted" }
        override fun onRewardedVideoDismissed(m: Mediator) { events += "rewardedDismissed" }
        override fun onBannerAdLoaded(m: Mediator, ad: Any?) { events += "bannerLoaded"; ads += ad }
        override fun onBannerAdFailed(m: Mediator, ad: Any?, code: Int, msg: String?) { events += "bannerFailed $code $msg" }
        override fun onBannerAdClicked(m: Mediator, view: View?) { events += "bannerClicked" }
        override fun onNativeAdLoaded(m: Mediator, ad: Any?) { events += "nativeLoaded"; ads += ad }
        // Native failures carry no ad argument, unlike the other kinds.
        override fun onNativeAdFailed(m: Mediator, code: Int, msg: String?) { events += "nativeFailed $code $msg" }
        override fun onNativeAdImpression(m: Mediator) { events += "nativeImpression" }
        override fun onNativeAdClicked(m: Mediator, view: View?) { events += "nativeClicked" }
    }

    /**
     * Runs before every test because these objects keep their state between tests in the same
     * process. The SDK's init and request records, the ad cache and the tracked events all start
     * empty, test mode is off and the country is US.
     */
    @Before
    fun reset() {
        TTAdSdk.reset()
        Cache.clear()
        ElviZaAds.trackedEvents.clear()
        ElviZaAds.setTestMode(false)
        ElviZaAds.setCountry("US")
    }

    /**
     * Every mediator uses partner id p-7, app id app-1 and slot slot-<type>. Tests match these
     * against the tracked events, the SDK config and the request code ids.
     */
    private fun partner(type: String) = Partner("p-7", "pangle", type, "app-1", "slot-$type")

    /**
     * Configures the mediator as the host does. Placement home is the key the cached ad is stored
     * under, and the 320x50 size becomes a banner request's accepted express size. The load test
     * expects TTAdSdk.coppa to read 1 after a load with this AdRequest, while the init config's
     * coppa stays 0.
     */
    private fun mediator(type: String, context: Context = app) = PangleMediator(partner(type), context).apply {
        setPlacement("home")
        setAdSize(AdSize.BANNER_320_50)
        setTemplate("small")
        setAdRequest(AdRequest(true))
        setInterstitialListener(listener)
        setRewardVideoListener(listener)
        setBannerListener(listener)
        setNativeAdListener(listener)
    }

    /**
     * Banners load through ElviZaAds.loadBanner rather than the mediator directly; any unlisted
     * type falls to a native load.
     */
    private fun load(m: Mediator, type: String) = when (type) {
        "interstitial" -> m.loadInterstitialAd()
        "rewardvideo" -> m.loadRewardedAd()
        "banner" -> ElviZaAds.loadBanner(m)
        else -> m.loadNativeAd()
    }

    /**
     * Builds a mediator and inits it with a one-partner list, so its loads reach the SDK; a
     * mediator that was never inited fails every load with code 8.
     */
    private fun started(type: String, context: Context = app) =
        mediator(type, context).also { it.init(app, listOf(partner(type))) }

    /**
     * Runs the tasks posted to the main looper, which activity starts, closes and receivers wait
     * on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initReportsFailureThenSuccess() {
        val m = mediator("interstitial")
        m.init(app, emptyList())
        // An empty partner list leaves the SDK untouched.
        assertEquals(0, TTAdSdk.initCount)

        // A failed init records one tracked event holding the partner id, the tag fti and the
        // error code as strings. It leaves the SDK uninitialized, so the load that follows fails
        // with code 8.
        TTAdSdk.initErrorCode = 4000
        m.init(app, listOf(partner("interstitial")))
        assertEquals(listOf(listOf("p-7", "fti", "4000")), ElviZaAds.trackedEvents)
        assertFalse(TTAdSdk.isInitSuccess())
        m.loadInterstitialAd()
        assertEquals(listOf("interstitialFailed 8 null"), events)

        // After a successful init the SDK config carries the partner's app id, single-process mode
        // and coppa 0.
        TTAdSdk.initErrorCode = 0
        m.init(app, listOf(partner("interstitial")))
        assertTrue(TTAdSdk.isInitSuccess())
        assertEquals("app-1", TTAdSdk.config.appId)
        assertFalse(TTAdSdk.config.isSupportMultiProcess)
        assertEquals(0, TTAdSdk.config.coppa)
        // initCount 2 counts the failed and the successful attempt. An init after success does not
        // reach the SDK again, and success adds no tracked event.
        m.init(app, listOf(partner("interstitial")))
        assertEquals(2, TTAdSdk.initCount)
        assertEquals(1, ElviZaAds.trackedEvents.size)
    }

    /**
     * initV4 starts the SDK only when the host's country is in the entry's supportedCountries or
     * test mode is on. FR against DE and US starts nothing, and test mode then starts it with
     * app-4. The SDK is reset before the US case, so its success comes from that call alone.
     */
    @Test
    fun initV4StartsOnlyInSupportedCountriesOrTestMode() {
        val entry = SspInitPartnerV4().apply { appId = "app-4"; supportedCountries = arrayOf("DE", "US") }
        val m = PangleMediator(entry, app)
        ElviZaAds.setCountry("FR")
        ElviZaAds.initV4(m, app, entry)
        assertEquals(0, TTAdSdk.initCount)
        ElviZaAds.setTestMode(true)
        ElviZaAds.initV4(m, app, entry)
        assertEquals("app-4", TTAdSdk.config.appId)

        TTAdSdk.reset()
        ElviZaAds.setTestMode(false)
        ElviZaAds.setCountry("US")
        ElviZaAds.initV4(m, app, entry)
        assertTrue(TTAdSdk.isInitSuccess())
    }

    /**
     * Loads each kind twice on its own mediator. The first load sends one SDK request with the
     * slot's code id, and the second reports loaded again without a request, so four kinds give
     * four requests and eight loaded events.
     */
    @Test
    fun eachAdKindLoadsOnceThenComesFromTheCache() {
        val types = listOf("interstitial", "rewardvideo", "banner", "native")
        for (type in types) {
            val m = started(type)
            load(m, type)
            assertEquals(1, TTAdSdk.coppa)
            load(m, type)
        }
        assertEquals(types.map { "slot-$it" }, TTAdSdk.requests.map { it.codeId })
        assertEquals(listOf("interstitial", "rewarded", "banner", "native").flatMap { listOf("${it}Loaded", "${it}Loaded") }, events)
        // Pairs (0,1), (2,3), (4,5) and (6,7) are the first and the cached load of one kind, and
        // each pair must be the same object.
        for (i in 0 until 8 step 2) assertSame(ads[i], ads[i + 1])
        // Requests follow the type order, so index 2 is the banner.
        val banner = TTAdSdk.requests[2]
        assertEquals(320f to 50f, banner.expressViewAcceptedWidth to banner.expressViewAcceptedHeight)
    }

    /**
     * Covers three failure cases for each kind. A mediator that was never inited fails with code 8
     * and no message. An SDK load error is reported as code 0, with the SDK's code as the message
     * text. An empty fill, checked only for banner and native, fails with code 0 and message
     * empty.
     */
    @Test
    fun loadFailuresReachTheHost() {
        val types = listOf("interstitial", "rewardvideo", "banner", "native")
        // mediator() skips init.
        types.forEach { load(mediator(it), it) }
        assertEquals(listOf("interstitialFailed 8 null", "rewardedFailed 8 null", "bannerFailed 8 null", "nativeFailed 8 null"), events)

        events.clear()
        TTAdSdk.loadErrorCode = 20001
        types.forEach { load(started(it), it) }
        assertEquals(listOf("interstitial", "rewarded", "banner", "native").map { "${it}Failed 0 20001" }, events)

        events.clear()
        // The load error is cleared first so that only the empty fill applies.
        TTAdSdk.loadErrorCode = 0
        TTAdSdk.emptyFill = true
        listOf("banner", "native").forEach { load(started(it), it) }
        assertEquals(listOf("bannerFailed 0 empty", "nativeFailed 0 empty"), events)
    }

    /**
     * The interstitial is shown on the activity the mediator was built with, and showing it takes
     * it out of the cache. The ad's click and close give Clicked and Dismissed, and a second show
     * fails with no_cache_error.
     */
    @Test
    fun interstitialShowsOnceThenReportsNoCache() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val m = started("interstitial", activity)
        m.loadInterstitialAd()
        val ad = ads.single() as TTFullScreenVideoAd
        m.showInterstitialAd()
        assertSame(activity, ad.shownOn)
        ad.click()
        ad.close()
        m.showInterstitialAd()
        assertEquals(listOf("interstitialLoaded", "interstitialShown", "interstitialClicked", "interstitialDismissed",
            "interstitialFailed 0 no_cache_error"), events)
    }

    /**
     * showRewardedAd starts PangleRewardedAdActivity from the application context, which Android
     * permits only with FLAG_ACTIVITY_NEW_TASK. Robolectric records the intent without launching
     * anything, so the helper builds the activity from that intent and idles the looper for its
     * posted work.
     */
    private fun showRewarded(m: Mediator): PangleRewardedAdActivity {
        m.showRewardedAd()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PangleRewardedAdActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return Robolectric.buildActivity(PangleRewardedAdActivity::class.java, intent).setup().get()
            .also { idle() }
    }

    /**
     * The rewarded screen takes the ad out of the cache and shows it on itself. Back is ignored
     * while the ad plays, and a reward verification adds no host event. Completion and close map
     * to Completed and Dismissed, and the close finishes the screen once the looper runs.
     */
    @Test
    fun rewardedScreenShowsTheCachedAdAndReportsItsEvents() {
        val m = started("rewardvideo")
        m.loadRewardedAd()
        val ad = ads.single() as TTRewardVideoAd
        val activity = showRewarded(m)
        assertSame(activity, ad.shownOn)
        assertNull(Cache.getAdObject("pangle", "rewardvideo", "home"))

        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        ad.rewardVerify(true, 1, "coin")
        ad.videoComplete()
        ad.close()
        idle()
        assertTrue(activity.isFinishing)
        // The receiver is gone after the close.
        ad.videoError()
        idle()
        assertEquals(listOf("rewardedLoaded", "rewardedShown", "rewardedCompleted", "rewardedDismissed"), events)
    }

    /**
     * With nothing cached, the screen finishes at once and reports code 0 with message error. With
     * a loaded ad, a video error reports videoError after Shown and finishes the screen.
     */
    @Test
    fun rewardedScreenClosesWithErrorWhenNothingIsCachedOrTheVideoFails() {
        val m = started("rewardvideo")
        assertTrue(showRewarded(m).isFinishing)
        assertEquals(listOf("rewardedFailed 0 error"), events)

        events.clear()
        m.loadRewardedAd()
        val activity = showRewarded(m)
        (ads.single() as TTRewardVideoAd).videoError()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("rewardedLoaded", "rewardedShown", "rewardedFailed 0 videoError"), events)
    }

    /**
     * Rendering a loaded banner returns a FrameLayout with one child, and a click on the ad
     * reports bannerClicked. After the render, the next loadBanner sends a second SDK request
     * instead of serving the rendered ad from the cache.
     */
    @Test
    fun bannerRendersOnceAndReportsClicks() {
        val m = started("banner")
        ElviZaAds.loadBanner(m)
        val container = m.renderNativeAdView() as FrameLayout
        assertEquals(1, container.childCount)
        (ads.single() as TTNativeExpressAd).click()
        ElviZaAds.loadBanner(m)
        assertEquals(2, TTAdSdk.requests.size)
        assertEquals(listOf("bannerLoaded", "bannerClicked", "bannerLoaded"), events)
    }

    /**
     * The native view is a LinearLayout whose first child shows Ad plus the slot and whose third
     * child is a button. Attaching it to an activity reports the impression, and the button click
     * reports the click. A second render returns null and reports no_cache_error.
     */
    @Test
    fun nativeViewReportsImpressionAndClickThenNoCache() {
        val m = started("native")
        m.loadNativeAd()
        val view = m.renderNativeAdView() as LinearLayout
        assertEquals("Ad slot-native", (view.getChildAt(0) as TextView).text.toString())
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        (view.getChildAt(2) as Button).performClick()
        assertNull(m.renderNativeAdView())
        assertEquals(listOf("nativeLoaded", "nativeImpression", "nativeClicked", "nativeFailed 0 no_cache_error"), events)
    }
}
