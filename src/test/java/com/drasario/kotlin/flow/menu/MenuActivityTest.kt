/*
 * Drives the menu screen under Robolectric against a local test backend and checks its account
 * header, drawer, toolbar badges, location upload, ban and PIN gates, rating prompt and
 * full-screen offer. setUp resets the backend and stores a signed-in account named Alex with one
 * profile photo. It also grants fine location and locks the PIN store, so each test starts from
 * that state and changes only what it checks. Screens are started through Robolectric's
 * ActivityController, and private fields such as the drawer and header are read by name through
 * ScreensTestSupport. Asynchronous backend work is awaited with waitUntil or idle before any
 * assertion.
 */
package com.drasario.kotlin.flow.menu

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.drasario.AdvertisingApplication
import com.drasario.AppSettingsApplication
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.ScreensTestSupport
import com.drasario.kotlin.backend.BackendServer
import com.drasario.kotlin.data.datasource.PinDataStore
import com.drasario.kotlin.flow.account.AccountFragment
import com.drasario.kotlin.flow.banned.BannedActivity
import com.drasario.kotlin.flow.chats.ChatsActivity
import com.drasario.kotlin.flow.donotdisturb.DoNotDisturbFragment
import com.drasario.kotlin.flow.locktheapp.LockTheAppFragment
import com.drasario.kotlin.flow.pin.PinActivity
import com.drasario.kotlin.flow.pin.PinModels
import com.drasario.kotlin.flow.settings.SettingsActivity
import com.drasario.kotlin.flow.support.SupportFragment
import com.drasario.kotlin.flow.tracks.TracksActivity
import com.drasario.kotlin.flow.upgrade.UpgradeFragment
import com.drasario.kotlin.flow.users.UsersFragment
import com.drasario.kotlin.flow.videoVerification.walkthrough.VideoVerificationWalkthroughActivity
import com.drasario.wapa.R
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.vorlonsoft.android.rate.AppRate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

/** A geocoder that knows the addresses a test gives it. */
@Implements(Geocoder::class)
class FixedGeocoder {
    /**
     * The list is held in the companion so a test can set it before the activity creates its
     * Geocoder, and every shadowed Geocoder then reads the same list.
     */
    companion object {
        var addresses: List<Address> = emptyList()
    }

    /**
     * Stands in for Geocoder.getFromLocation. The coordinates are ignored and the list is cut to
     * maxResults, so an empty list yields no address at all.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)
}

/**
 * Registers FixedGeocoder for every test in this class, so any geocoding the menu does returns
 * FixedGeocoder.addresses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedGeocoder::class])
class MenuActivityTest {
    private lateinit var backend: BackendServer
    private lateinit var account: BackendServer.Account
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = ScreensTestSupport.reset()
        // The menu builds profile photo addresses from photoStorageUrl. Pointing it at the test
        // server makes the header icon for the stored filename pic1 read backend.url followed by
        // photoslarge/pic1.jpg.
        MenuActivity.photoStorageUrl = backend.url
        account = backend.addAccount("uid-menu", "menu@mail.example")
        account.userName = "Alex"
        // The account id is stored so the requests the menu sends carry account.userId, which the
        // location test checks.
        ScreensTestSupport.storeInt(PrimitiveDataStorage.KEY_ACCOUNT_ID, account.userId)
        // Marks account creation as done and stores the username and the first photo. The header
        // shows these stored values before any refresh from the backend.
        AppSettingsApplication.wapxSharedPreferences().edit()
            .putBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT, true)
            .putString(PrimitiveDataStorage.KEY_USERNAME, "Alex")
            .putString(PrimitiveDataStorage.KEY_FIRST_PROFILE_PHOTO_FILENAME, "pic1").commit()
        // Granted for every test so the location path is open, but only the location test
        // simulates a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each test starts with the PIN store locked.
        PinDataStore.lock()
        // Clears any full-screen offer held by AdvertisingApplication, so no test sees an offer it
        // did not set up.
        AdvertisingApplication.updateFfa(null)
        // AppRate keeps its first context; each test starts it anew
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = backend.close()

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned screen is fully
     * shown and its options menu exists.
     */
    private fun start(): ActivityController<MenuActivity> = Robolectric.buildActivity(MenuActivity::class.java).setup()

    /**
     * Reads a private field by name, so renaming drawer, accountHeader or userProfile in
     * MenuActivity breaks these helpers.
     */
    private fun drawer(activity: MenuActivity): Drawer = ScreensTestSupport.field(activity, "drawer")
    private fun header(activity: MenuActivity): View = ScreensTestSupport.field<AccountHeader>(activity, "accountHeader").view
    /**
     * Returns the fragment currently placed in flContent, or null if there is none.
     */
    private fun content(activity: MenuActivity) = activity.supportFragmentManager.findFragmentById(R.id.flContent)

    /**
     * Starts the screen three times. The first start is not signed in and must show only stored
     * values. The second is signed in and must pick up the backend's newer name. The third is
     * restricted by the prison flag.
     */
    @Test
    fun opensWithTheAccountHeaderAndTheItemsOfTheAccount() {
        // The backend name differs from the stored Alex so the test can tell a refresh apart from
        // stored data.
        account.userName = "Alexandra"
        // not signed in yet: no account refresh
        AppSettingsApplication.wapxSharedPreferences().edit().putBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT, false).commit()
        val activity = start().get()
        var profile: ProfileDrawerItem = ScreensTestSupport.field(activity, "userProfile")
        assertEquals("Alex", profile.name.text.toString())
        assertEquals(backend.url + "photoslarge/pic1.jpg", profile.icon.uri.toString())
        assertEquals(View.INVISIBLE, header(activity).findViewById<ImageView>(R.id.lock_indicator).visibility)
        // The drawer holds identifiers 1002 to 1005 in that order. 1006 is not among drawerItems
        // because it sits in the sticky footer.
        assertEquals(listOf(1002L, 1003L, 1004L, 1005L), drawer(activity).drawerItems.map { it.identifier })
        assertEquals("Girls", (drawer(activity).drawerItems[0] as com.mikepenz.materialdrawer.model.PrimaryDrawerItem).name.text.toString())
        assertTrue(content(activity) is UsersFragment)

        // signed in, the account refresh brings the backend's state into the header and the store
        AppSettingsApplication.wapxSharedPreferences().edit().putBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT, true).commit()
        profile = ScreensTestSupport.field(start().get(), "userProfile")
        // The refresh is asynchronous, so waitUntil polls until the header shows the backend name.
        // After that, the stored username must match it as well.
        ScreensTestSupport.waitUntil { profile.name.text.toString() == "Alexandra" }
        assertEquals("Alexandra", PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_USERNAME))

        // The flag is set both in preferences and on the backend account, so the restricted state
        // holds before and after the refresh.
        AppSettingsApplication.wapxSharedPreferences().edit().putBoolean("kIsInPrison", true).commit()
        account.inPrison = true
        val restricted = start().get()
        assertEquals(View.VISIBLE, header(restricted).findViewById<ImageView>(R.id.lock_indicator).visibility)
        // While restricted, the current-profile part of the header is dimmed to an alpha of 0.3.
        assertEquals(0.3F, header(restricted).findViewById<View>(R.id.material_drawer_account_header_current).alpha)
    }

    /**
     * Selects each entry in map order, and mapOf keeps insertion order, so the loop ends back on
     * 1002. After each selection it checks the fragment shown and the persisted last position.
     */
    @Test
    fun eachDrawerItemShowsItsFragmentAndIsRemembered() {
        val activity = start().get()
        val expected = mapOf(1003L to LockTheAppFragment::class.java, 1004L to DoNotDisturbFragment::class.java,
            1005L to SupportFragment::class.java, 1006L to UpgradeFragment::class.java, 1002L to UsersFragment::class.java)
        for ((id, fragment) in expected) {
            // 1006 lives in the sticky footer and so needs its own selection call. The true
            // argument fires the selection listener as a tap would.
            if (id == 1006L) drawer(activity).setStickyFooterSelection(id, true) else drawer(activity).setSelection(id, true)
            // Fragment transactions are committed on the main looper, and idle runs them before
            // the content is read.
            ScreensTestSupport.idle()
            assertEquals(fragment, content(activity)!!.javaClass)
            // The identifier itself is persisted, for example 1004 while DoNotDisturbFragment is
            // shown.
            assertEquals(id.toInt(), PrimitiveDataStorage.getInt("kStateLastSelectedDrawerPosition20181124"))
        }
        // The screen title follows the selected item.
        assertEquals("Support", run { drawer(activity).setSelection(1005L, true); ScreensTestSupport.idle(); activity.title })

        // the header opens the account; a new start comes back to it
        header(activity).findViewById<View>(R.id.material_drawer_account_header_current).performClick()
        ScreensTestSupport.idle()
        assertTrue(content(activity) is AccountFragment)
        assertEquals("Profile", activity.title)
        // A fresh start restores the header selection from storage, so the account page reopens.
        assertTrue(content(start().get()) is AccountFragment)
    }

    @Test
    fun toolbarItemsStartTheirScreensAndShowTheCounts() {
        // The counts are distinct, 4 and 11, so each badge can be matched to its own source.
        account.unreadMessages = 4
        account.tracks = 11
        // opening the menu fetches the counts
        val activity = start().get()
        // The menu items carry custom action views that hold the badge text and a button.
        val menu = shadowOf(activity).optionsMenu
        val inbox = menu.findItem(R.id.menu_inbox_badge).actionView!!
        val tracks = menu.findItem(R.id.menu_tracks_badge).actionView!!
        ScreensTestSupport.waitUntil { tracks.findViewById<TextView>(R.id.notification_textview).text.toString() == "11" }
        assertEquals("4", inbox.findViewById<TextView>(R.id.chats_actionbar_notification_textview).text.toString())
        assertEquals(View.VISIBLE, inbox.findViewById<TextView>(R.id.chats_actionbar_notification_textview).visibility)

        val screens = listOf(R.id.menu_inbox_badge to ChatsActivity::class.java, R.id.menu_tracks_badge to TracksActivity::class.java,
            R.id.menu_settings to SettingsActivity::class.java, R.id.menu_verification to VideoVerificationWalkthroughActivity::class.java)
        for ((item, screen) in screens) {
            // The click goes to the notification_button inside each action view rather than to the
            // menu item, so every one of these layouts must contain that button. Started intents
            // are taken from the shadow queue one at a time.
            menu.findItem(item).actionView!!.findViewById<Button>(R.id.notification_button).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // other screens have no toolbar items
        drawer(activity).setSelection(1005L, true)
        ScreensTestSupport.idle()
        // With the Support fragment shown, the menu may be null or have no visible items, and the
        // elvis operator treats a null menu as having none.
        assertFalse(shadowOf(activity).optionsMenu?.hasVisibleItems() ?: false)
    }

    @Test
    fun lastLocationIsGeocodedAndSentToTheBackend() {
        // A GPS location with a nonzero fix time, which the shadow LocationManager then holds for
        // that provider.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.39; longitude = 2.17; time = 1000 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(location)
        }
        // The geocoded subAdminArea is what the backend later receives as city.
        FixedGeocoder.addresses = listOf(Address(Locale.UK).apply {
            countryCode = "ES"; countryName = "Spain"; subAdminArea = "Barcelona"
        })
        start()
        // The upload runs in the background. single() also fails if more than one location was
        // sent.
        ScreensTestSupport.waitUntil { backend.locationQueue.isNotEmpty() }
        val sent = backend.locationQueue.single()
        assertEquals("Barcelona", sent.get("city").asString)
        assertEquals("Spain", sent.get("countryName").asString)
        assertEquals("ES", sent.get("countryCode").asString)
        // The latitude is compared as a double with a 1e-9 tolerance.
        assertEquals(41.39, sent.get("latitude").asDouble, 1e-9)
        assertEquals(account.userId, sent.get("userId").asInt)
    }

    @Test
    fun bannedAccountStartsTheBanScreen() {
        AppSettingsApplication.wapxSharedPreferences().edit().putBoolean(PrimitiveDataStorage.KEY_IS_BANNED, true)
            .putString(PrimitiveDataStorage.KEY_IS_BANNED_REASON, "spam").commit()
        val activity = start().get()
        assertTrue(activity.isFinishing)
        val ban = shadowOf(activity).nextStartedActivity
        assertEquals(BannedActivity::class.java.name, ban.component!!.className)
        assertEquals("spam", ban.getStringExtra(BannedActivity.EXTRA_REASON))
    }

    @Test
    fun enabledPinStartsThePinScreenOnce() {
        PinDataStore.setPin("2468")
        PinDataStore.lock()
        val controller = start()
        val pin = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PinActivity::class.java.name, pin.component!!.className)
        assertEquals(PinModels.PinViewType.ENTER_PASS_MODE, pin.getSerializableExtra("pinViewType"))

        val pinScreen = Robolectric.buildActivity(PinActivity::class.java, pin).setup().get()
        // A wrong PIN leaves the screen open, while the matching one finishes it.
        pinScreen.findViewById<TextView>(R.id.etPin).text = "1111"
        pinScreen.findViewById<View>(R.id.btnPinEnter).performClick()
        assertFalse(pinScreen.isFinishing)
        pinScreen.findViewById<TextView>(R.id.etPin).text = "2468"
        pinScreen.findViewById<View>(R.id.btnPinEnter).performClick()
        assertTrue(pinScreen.isFinishing)

        // After the correct PIN, pausing and resuming the menu must not queue a second PIN screen.
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun ratePromptFollowsItsLaunchAndDayRules() {
        start()
        // A first launch with fresh rating data shows no prompt.
        assertNull(ShadowDialog.getLatestDialog())

        // ten days and ten launches must pass; then every fourth launch may show it
        val rate = app.getSharedPreferences("androidrate_pref_file", Context.MODE_PRIVATE)
        // Writes the AppRate preference file directly. 9 * 86_400_000 ms is nine days, short of
        // the day rule, while the launch count equals the passing case below, so only the days
        // differ between the two.
        rate.edit().putLong("androidrate_install_date", System.currentTimeMillis() - 9 * 86_400_000L)
            .putInt("androidrate_launch_times", 11).commit()
        // Cleared again because the instance built by the previous start would otherwise be reused
        // without reading the edited preferences.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        start()
        assertNull(ShadowDialog.getLatestDialog())

        // installed eleven days ago, twelfth launch
        rate.edit().putLong("androidrate_install_date", System.currentTimeMillis() - 11 * 86_400_000L)
            .putInt("androidrate_launch_times", 11).commit()
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        start()
        // The prompt is found by its text among the open dialogs.
        assertTrue(ScreensTestSupport.dialogTexts().contains("Do you like Wapa? Please take a moment to rate it."))
    }

    /**
     * Sends a down event and then an up event at (10, 10), both with zero times, straight to
     * dispatchTouchEvent, so the view's touch handling sees a whole gesture. It then idles so that
     * anything the touch posted runs.
     */
    private fun tap(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        }
        ScreensTestSupport.idle()
    }

    @Test
    fun fullScreenOfferCountsDownThenATapOpensItsTargetAndClosesIt() {
        for ((id, target) in listOf(7 to "https://offer.example/summer", 8 to "")) {
            // Zeroes the stored last-shown time at the start of each round, so both rounds begin
            // from the same stored state.
            PrimitiveDataStorage.saveLong("kFfaLastShownMs", 0L)
            // The id changes each round so waitUntil can tell that the new offer has arrived.
            account.ffa = mapOf("id" to id, "imageUrl" to backend.url + "offer.png", "backgroundColor" to "#FF102030", "targetUrl" to target)
            val controller = start()
            ScreensTestSupport.waitUntil { AdvertisingApplication.ffa().id == id }
            // The offer arrives asynchronously. The pause and resume after its arrival is what
            // brings up the dialog in this test.
            controller.pause().resume()
            val dialog = ShadowDialog.getLatestDialog()
            val root = dialog.findViewById<View>(R.id.clDialogFfaRoot)
            val progress = dialog.findViewById<ProgressBar>(R.id.pbFfa)
            // Time on the main looper is advanced in FFA_STEP_MS steps, and after two steps the
            // bar reads 60.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * MenuPresenter.FFA_STEP_MS))
            assertEquals(60, progress.progress)
            // a tap during the countdown is swallowed
            tap(root)
            assertTrue(dialog.isShowing)

            // Four more steps, six in all, bring the bar to 0, and the dialog stays shown until it
            // is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4 * MenuPresenter.FFA_STEP_MS))
            assertEquals(0, progress.progress)
            assertTrue(dialog.isShowing)
            tap(root)
            assertFalse(dialog.isShowing)
            // An empty target maps to null, meaning no activity is started. Otherwise the started
            // intent carries the target as its data.
            assertEquals(target.ifEmpty { null }, shadowOf(controller.get()).nextStartedActivity?.dataString)
            // The closing tap resets the stored offer to id 0 and makes shouldShowFfa false.
            assertEquals(0, AdvertisingApplication.ffa().id)
            assertFalse(AdvertisingApplication.shouldShowFfa())
        }
    }
}
