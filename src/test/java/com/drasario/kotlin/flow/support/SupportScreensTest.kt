/*
 * Starts SupportActivity under Robolectric with a test backend and a stored account id of 42, and
 * checks its texts, the service announcement card, the permission warnings and the FAQ, e-mail and
 * live chat buttons. The announcement is fetched from the backend after start, so those checks
 * wait or settle before reading the card. Permission state is set through Robolectric shadows
 * before each new start, and every change is checked on a freshly started screen. The last test
 * only opens the not-suitable screen and reads its text.
 */
package com.drasario.kotlin.flow.support

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.ScreensTestSupport
import com.drasario.kotlin.backend.BackendServer
import com.drasario.kotlin.billing.Billing
import com.drasario.kotlin.flow.conversation.ConversationActivity
import com.drasario.kotlin.flow.wapanotsuitable.WapaNotSuitableActivity
import com.drasario.wapa.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SupportScreensTest {
    private lateinit var backend: BackendServer
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = ScreensTestSupport.reset()
        // The id 42 shows up in the e-mail text, the announcement request, the FAQ address and the
        // mail subject and body.
        ScreensTestSupport.storeInt(PrimitiveDataStorage.KEY_ACCOUNT_ID, 42)
    }

    @After
    fun tearDown() = backend.close()

    private fun start(): ActivityController<SupportActivity> =
        Robolectric.buildActivity(SupportActivity::class.java).setup()

    /**
     * Grants everything the warnings check: fine location, reading storage and notifications.
     */
    private fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
    }

    /**
     * A typed findViewById, so calls read as view<TextView>(id).
     */
    private fun <T : View> AppCompatActivity.view(id: Int): T = findViewById(id)

    @Test
    fun opensWithTitleFragmentUserIdAndAnnouncement() {
        backend.announcement = "Maintenance tonight"
        val activity = start().get()
        assertEquals("Support", activity.supportActionBar!!.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment) is SupportFragment)
        // Only the end of the e-mail text is fixed, and it must end with the user id.
        assertTrue(activity.view<TextView>(R.id.tvEmail).text.endsWith("user ID: 42"))
        assertEquals("You can read the Wapa privacy policy in the settings.", activity.view<TextView>(R.id.tvPrivacy).text.toString())

        // The card becomes visible once the announcement arrives.
        ScreensTestSupport.waitUntil { activity.view<View>(R.id.clIntro).visibility == View.VISIBLE }
        assertEquals("Maintenance tonight", activity.view<TextView>(R.id.tvServiceAnnouncementMessage).text.toString())
        // The date must be two digits, two digits and four digits separated by slashes.
        assertTrue(activity.view<TextView>(R.id.tvServiceAnnouncementMessageDate).text.matches(Regex("\\d\\d/\\d\\d/\\d{4}")))
        // The announcement request must name the stored user.
        assertEquals(42, backend.requests("support/announcement").single().get("userId").asInt)
    }

    @Test
    fun noAnnouncementOrFailedCallKeepsTheCardHidden() {
        val activity = start().get()
        ScreensTestSupport.waitUntil { backend.requests("support/announcement").isNotEmpty() }
        // settle gives background work time to finish, because here there is no visible change to
        // wait for.
        ScreensTestSupport.settle()
        assertEquals(View.GONE, activity.view<View>(R.id.clIntro).visibility)
        // Closing the backend makes the next start's request fail.
        backend.close()
        val second = start().get()
        ScreensTestSupport.settle()
        assertEquals(View.GONE, second.view<View>(R.id.clIntro).visibility)
    }

    @Test
    fun permissionWarningsShowWhatIsMissingAndHideWhenGranted() {
        // Notifications are switched off and no permissions are granted, so all three warnings
        // show.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        var activity = start().get()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.llPermissionWarnings).visibility)
        for (id in listOf(R.id.tvPermissionWarningsLocation, R.id.tvPermissionWarningsStorage, R.id.tvPermissionWarningsNotifications))
            assertEquals(View.VISIBLE, activity.view<View>(id).visibility)
        activity.view<View>(R.id.tvPermissionWarningsSettingsButton).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        // The settings button opens the app's own details page, addressed by a package URI.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.drasario", settings.data.toString())

        // Coarse location alone clears the location warning, while storage is still missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity = start().get()
        assertEquals(View.GONE, activity.view<View>(R.id.tvPermissionWarningsLocation).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvPermissionWarningsStorage).visibility)

        grantAll()
        // With everything granted, a new start hides the whole warning block.
        activity = start().get()
        assertEquals(View.GONE, activity.view<View>(R.id.llPermissionWarnings).visibility)
    }

    @Test
    fun buttonsStartFaqMailAndLiveChatOrTheUpgradeOffer() {
        val activity = start().get()
        val shadow = shadowOf(activity)
        activity.view<View>(R.id.btnFAQ).performClick()
        // The FAQ address carries the user id as thisUserId.
        assertEquals("https://dating-two.example/faq.aspx?thisUserId=42", shadow.nextStartedActivity.dataString)

        activity.view<View>(R.id.btnEmail).performClick()
        val mail = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // MailTo splits the mailto URI into address, subject and body.
        val mailTo = android.net.MailTo.parse(mail.dataString!!)
        assertEquals("help@app.example", mailTo.to)
        assertEquals("#help #Wapa #android #id:42", mailTo.subject)
        // Line endings are normalised before comparing. The body opens with three empty lines,
        // then the ID line and a UDID line whose value is not checked.
        assertTrue(mailTo.body.replace("\r\n", "\n").startsWith("\n\n\nID: 42\nUDID: "))

        activity.view<View>(R.id.btnChatSupport).performClick()
        // Without a subscription, the tap shows only the Premium offer and starts nothing.
        ScreensTestSupport.idle()
        assertTrue(ScreensTestSupport.dialogTexts().contains("Live chat support is part of Premium."))
        assertEquals(null, shadow.nextStartedActivity)

        // With a monthly subscription, the same button opens ConversationActivity with a fixed
        // chat id.
        Billing.setActiveSubscription(Billing.PREMIUM_MONTHLY)
        activity.view<View>(R.id.btnChatSupport).performClick()
        val chat = shadow.nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, chat.component!!.className)
        assertEquals(32203093, chat.getIntExtra(ConversationActivity.EXTRA_CHAT_ID, 0))
    }

    @Test
    fun notSuitableScreenOpensWithItsLayout() {
        val activity = Robolectric.buildActivity(WapaNotSuitableActivity::class.java).setup().get()
        assertEquals("Sorry, this app is not suitable for you.", activity.findViewById<TextView>(R.id.tvNotSuitable).text.toString())
    }
}
