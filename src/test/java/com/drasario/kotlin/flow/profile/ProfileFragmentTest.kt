/*
 * Opens ProfileActivity for another user while signed in as a fixed account, with a test backend
 * that holds that user's profile, and checks how ProfileFragment shows the profile and acts on it.
 * The profile carries a Spanish tagline, social names and mixed trust flags, so one load covers
 * both icon colours and the translate offer. Actions are driven through the real views, through
 * onOptionsItemSelected with a RoboMenuItem for menu entries, and through MaterialDialog buttons.
 * The backend's recorded requests, tracks, favourites and blocks show what was sent.
 */
package com.drasario.kotlin.flow.profile

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R as MdR
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.ScreensTestSupport
import com.drasario.kotlin.backend.BackendServer
import com.drasario.kotlin.billing.Billing
import com.drasario.kotlin.flow.report.ReportActivity
import com.drasario.kotlin.flow.report.ReportModels
import com.drasario.wapa.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ProfileFragment on its host screen, as another user's profile. */
@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private lateinit var backend: BackendServer
    private lateinit var other: BackendServer.Profile
    /**
     * Fixed ids for the signed-in user and the viewed profile. The backend maps used below are
     * keyed by these ids.
     */
    private val me = 1500
    private val otherId = 2600

    @Before
    fun setUp() {
        backend = ScreensTestSupport.reset()
        ScreensTestSupport.storeInt(PrimitiveDataStorage.KEY_ACCOUNT_ID, me)
        // The trust flags are mixed, with photos and e-mail verified but age not, so the icons
        // below can show both colours.
        other = BackendServer.Profile(photoUrl = "private-1", tagline = "hola me gusta la playa", instagram = "@sun", twitter = "@sea",
            accountType = "Verified account", verifiedPhotos = true, ageVerified = false, emailVerified = true, inTravelMode = true)
        backend.profiles[otherId] = other
    }

    @After
    fun tearDown() = backend.close()

    /**
     * With null, the intent lacks a user id, and the test expects the error view. Otherwise the id
     * goes in through ProfileActivity.newIntent.
     */
    private fun open(id: Int? = otherId): ProfileActivity {
        val intent = if (id == null) android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
        else ProfileActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), id, false)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    private fun ProfileActivity.fragment() = supportFragmentManager.findFragmentById(R.id.flProfile) as ProfileFragment
    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id)
    /**
     * The left compound drawable is a GradientDrawable, and its fill colour is compared against
     * the cross and check colours.
     */
    private fun iconColor(view: TextView) = (view.compoundDrawables[0] as GradientDrawable).color!!.defaultColor
    /**
     * Clicks one of the action buttons on the latest dialog. The cast to MaterialDialog lets the
     * library's own view ids resolve.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<View>(which).performClick()
    /**
     * Calls the fragment's handler directly with a fake menu item instead of opening the menu,
     * then idles so that posted work and dialogs appear.
     */
    private fun select(activity: ProfileActivity, item: Int) {
        activity.fragment().onOptionsItemSelected(RoboMenuItem(item))
        ScreensTestSupport.idle()
    }

    @Test
    fun profileLoadsWithSocialNamesAndTrustLevelsOrShowsTheErrorView() {
        val activity = open()
        ScreensTestSupport.waitUntil { activity.text(R.id.tvTrustLevelAge).visibility == View.VISIBLE }
        // The load request must name the viewed user, and single() also rules out a repeated load.
        assertEquals(otherId, backend.requests("profile/view").single().get("otherUserId").asInt)
        assertEquals("@sun", activity.text(R.id.tvInstagram).text.toString())
        assertEquals("@sea", activity.text(R.id.tvTwitter).text.toString())
        // The expected colours as ARGB ints. toInt keeps the bit pattern of the Long literal.
        val cross = 0xFFE53935.toInt()
        val check = 0xFF43A047.toInt()
        assertEquals("Verified account", activity.text(R.id.tvTrustLevelAccountType).text.toString())
        assertEquals(check, iconColor(activity.text(R.id.tvTrustLevelVerifiedPhotos)))
        assertEquals("Age not verified", activity.text(R.id.tvTrustLevelAge).text.toString())
        assertEquals(cross, iconColor(activity.text(R.id.tvTrustLevelAge)))
        assertEquals("E-mail verified", activity.text(R.id.tvTrustLevelEmail).text.toString())
        assertEquals(check, iconColor(activity.text(R.id.tvTrustLevelEmail)))
        assertEquals(cross, iconColor(activity.text(R.id.tvTrustLevelTravelMode)))
        // the tagline is Spanish: the translate offer shows
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvTranslateTagline).visibility)
        // Opening a profile records exactly one view track.
        assertEquals("view", backend.tracksSent.single().third)
        // a private photo shows its placeholder in place of the default image
        val photo = activity.findViewById<android.widget.ImageView>(R.id.ivAccountPhoto)
        // The wait treats a GradientDrawable as the default image, so any other drawable means the
        // placeholder was loaded.
        ScreensTestSupport.waitUntil { photo.drawable !is GradientDrawable }

        val missing = open(null)
        // Without an id, the error layout replaces the profile layout.
        assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.clError).visibility)
        assertEquals(View.GONE, missing.findViewById<View>(R.id.clProfile).visibility)
    }

    @Test
    fun aProfileArrivingAfterTheViewIsGoneIsDropped() {
        val activity = open()
        ScreensTestSupport.waitUntil { activity.text(R.id.tvTrustLevelAge).visibility == View.VISIBLE }
        val fragment = activity.fragment()
        val cross = ProfilePresenter.TrustLevelIconType.CROSS
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Main-thread exceptions are collected instead of aborting the run, so every exception
        // raised during idle is seen.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        // Empty fields with cross icons are enough, because only surviving the detach is checked,
        // not the content.
        fragment.displayLoadProfile(ProfileModel("", "", "", "@sun", "", "", "", cross, "", cross, "", cross, "", false), ProfileLoadModel(true, ""))
        fragment.displaySendTrack(SendTrackModel(true))
        fragment.displayFavouriteUser(FavouriteUserModel(true, ""))
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        ScreensTestSupport.idle()
        // The original handler is restored before the assertion, so a failing assertion does not
        // leave the thread's handler replaced.
        thread.uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun eachTrackButtonSendsItsTrack() {
        val activity = open()
        // The view track sent on opening comes first, and waiting for it keeps it ahead of the
        // button tracks.
        ScreensTestSupport.waitUntil { backend.tracksSent.isNotEmpty() }
        // each call goes out on its own thread: one at a time keeps their order
        for ((i, button) in listOf(R.id.tvTrackButtonOne, R.id.tvTrackButtonTwo, R.id.tvTrackButtonThree).withIndex()) {
            activity.text(button).performClick()
            // After button i the count is i + 2: the view track plus i + 1 button tracks.
            ScreensTestSupport.waitUntil { backend.tracksSent.size == i + 2 }
        }
        assertEquals(listOf("view", "drink", "hot", "movie"), backend.tracksSent.map { it.third })
        // Labels and sent names differ; for example, "Drink?" sends drink.
        assertEquals(listOf("Drink?", "Hot", "Movie?"), listOf(R.id.tvTrackButtonOne, R.id.tvTrackButtonTwo, R.id.tvTrackButtonThree).map { activity.text(it).text.toString() })
    }

    @Test
    fun favouriteAndUnfavouriteToggle() {
        val activity = open()
        val favourite = activity.findViewById<View>(R.id.ivIconFavourite)
        favourite.performClick()
        ScreensTestSupport.waitUntil { favourite.isSelected }
        // The backend keeps favourites per user as a set of ids.
        assertEquals(setOf(otherId), backend.favourites[me])
        favourite.performClick()
        ScreensTestSupport.waitUntil { !favourite.isSelected }
        assertTrue(backend.favourites[me]!!.isEmpty())

        // With the profile gone, the call fails, the fragment shows the profileNotFound toast, and
        // the icon stays unselected.
        backend.profiles.remove(otherId)
        favourite.performClick()
        ScreensTestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "profileNotFound" }
        assertFalse(favourite.isSelected)
    }

    @Test
    fun blockAsksFirstThenBlocksWithTheUpgradeOfferWhenNotSubscribed() {
        var activity = open()
        select(activity, R.id.menu_block_user)
        assertTrue(ScreensTestSupport.dialogTexts().contains("Are you sure you want to block this user?"))
        dialogButton(MdR.id.md_button_positive)
        ScreensTestSupport.idle()
        assertTrue(ScreensTestSupport.dialogTexts().contains("Upgrade for 9.99 EUR a month to delete your messages when you block her"))
        dialogButton(MdR.id.md_button_negative)
        ScreensTestSupport.waitUntil { activity.isFinishing }
        assertEquals(false, backend.blocks[me]!![otherId])
        assertEquals("Blocked", ShadowToast.getTextOfLatestToast())

        // subscribers block at once and the messages go too
        Billing.setActiveSubscription(Billing.PREMIUM_MONTHLY)
        backend.blocks.clear()
        activity = open()
        select(activity, R.id.menu_block_user)
        dialogButton(MdR.id.md_button_positive)
        ScreensTestSupport.waitUntil { activity.isFinishing }
        assertEquals(true, backend.blocks[me]!![otherId])
        // No upgrade offer is left showing for a subscriber.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun eachReportReasonOpensTheReportScreenWithIt() {
        val activity = open()
        val items = mapOf(R.id.menu_report_user_fake to ReportModels.ReportType.FAKE, R.id.menu_report_user_abusive to ReportModels.ReportType.ABUSIVE,
            R.id.menu_report_user_offensive_photo to ReportModels.ReportType.OFFENSIVE_PHOTO, R.id.menu_report_user_drugs to ReportModels.ReportType.DRUGS,
            R.id.menu_report_user_underage to ReportModels.ReportType.UNDERAGE, R.id.menu_report_user_escort to ReportModels.ReportType.ESCORT,
            R.id.menu_report_user_my_photos to ReportModels.ReportType.MY_PHOTOS, R.id.menu_report_user_my_old_profile to ReportModels.ReportType.MY_OLD_PROFILE,
            R.id.menu_report_user_other to ReportModels.ReportType.OTHER)
        val direct = setOf(ReportModels.ReportType.OFFENSIVE_PHOTO, ReportModels.ReportType.MY_PHOTOS, ReportModels.ReportType.MY_OLD_PROFILE)
        for ((item, type) in items) {
            select(activity, item)
            if (type !in direct) {
                assertTrue(ScreensTestSupport.dialogTexts().contains("If you are having a serious problem with this user, you can also block them."))
                dialogButton(MdR.id.md_button_positive)
            }
            // Each round takes its own started intent from the queue, so one missing start would
            // shift all later checks.
            val report = shadowOf(activity).nextStartedActivity
            assertEquals(ReportActivity::class.java.name, report.component!!.className)
            assertEquals(type, report.getSerializableExtra(ReportActivity.EXTRA_REPORT_TYPE))
            assertEquals(otherId, report.getIntExtra(ReportActivity.EXTRA_OTHER_USER_ID, 0))
        }
    }

    @Test
    fun translateOffersAndShowsTheTranslationThenTheUpgradeWhenFreeOnesAreUsed() {
        backend.glossaries["es>en"] = mapOf("hola" to "hello", "me" to "i", "gusta" to "like", "la" to "the", "playa" to "beach")
        val activity = open()
        val translate = activity.findViewById<View>(R.id.tvTranslateTagline)
        ScreensTestSupport.waitUntil { translate.visibility == View.VISIBLE }
        translate.performClick()
        ScreensTestSupport.waitUntil { ScreensTestSupport.dialogTexts().contains("\"hello i like the beach\"") }
        // The translate request asks for English.
        assertEquals("en", backend.requests("profile/translate").single().get("targetLanguage").asString)
        // A successful translation raises the stored count from 0 to 1.
        ScreensTestSupport.waitUntil { PrimitiveDataStorage.getInt("kTranslationCount") == 1 }

        // With the count set to 5, the next tap shows the upgrade offer, and the backend still
        // holds only the one earlier request.
        ScreensTestSupport.storeInt("kTranslationCount", 5)
        translate.performClick()
        ScreensTestSupport.idle()
        assertTrue(ScreensTestSupport.dialogTexts().contains("Upgrade for 9.99 EUR a month to keep translating"))
        assertEquals(1, backend.requests("profile/translate").size)
    }
}
