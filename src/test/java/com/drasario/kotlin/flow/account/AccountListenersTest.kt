/*
 * Exercises AccountActivity's sign-up, token and sign-out flows through its real views. Each test
 * gets fresh storage and a local backend, clicks the screen's buttons, and then checks Firebase's
 * sent mails, the requests the backend received and what was stored. Answers arrive on other
 * threads, so results are awaited with waitUntil rather than read right after the click.
 */
package com.drasario.kotlin.flow.account

import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.AccountApplication
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.ScreensTestSupport
import com.drasario.kotlin.backend.BackendServer
import com.drasario.kotlin.flow.entrance.EntranceActivity
import com.drasario.wapa.R
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** The sign-up, token and sign-out listeners, as AccountFragment on its screen runs them. */
@RunWith(RobolectricTestRunner::class)
class AccountListenersTest {
    private lateinit var backend: BackendServer
    private lateinit var activity: AccountActivity
    /**
     * A fresh address for each test instance, so a user created by another test in the same
     * Firebase instance never collides with it.
     */
    private val email = "new-${UUID.randomUUID()}@mail.example"

    @Before
    fun setUp() {
        backend = ScreensTestSupport.reset()
        activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Looked up on each use, so it reads whichever fragment is currently in flAccount.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.flAccount) as AccountFragment

    private fun signUp(email: String, password: String) {
        activity.findViewById<EditText>(R.id.etAccountEmail).setText(email)
        activity.findViewById<EditText>(R.id.etAccountPassword).setText(password)
        activity.findViewById<View>(R.id.btnAccountSignUp).performClick()
        // One idle runs the click's main-thread work; network answers still need waitUntil.
        ScreensTestSupport.idle()
    }

    @Test
    fun signUpSendsTheVerificationMailAndHandsTheCredentialsOn() {
        signUp(email, "secret1")
        assertTrue(FirebaseAuth.getInstance().sentMails().contains("verification:$email"))
        // The create request is sent only after Firebase's sign-up, so it is awaited; it must
        // carry the uid Firebase assigned.
        ScreensTestSupport.waitUntil { backend.requests("account/create").isNotEmpty() }
        val sent = backend.requests("account/create").single()
        assertEquals(email, sent.get("email").asString)
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, sent.get("uid").asString)
    }

    @Test
    fun tokenCompletionStoresTheAccount() {
        val before = System.currentTimeMillis()
        signUp(email, "secret1")
        // Waits until both the user id and the completion flag are stored, which ends the token
        // step.
        ScreensTestSupport.waitUntil { AccountApplication.getUserId() > 0 && PrimitiveDataStorage.getBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT) }
        val account = backend.accounts.getValue(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(account.userId, AccountApplication.getUserId())
        assertEquals(email, AccountApplication.getEmail())
        // The creation date is stored as a string of milliseconds, so it must be at least the time
        // read before sign-up.
        assertTrue(PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_DATE_CREATED_PROFILE).toLong() >= before)
        // A null progress dialog shows the fragment released it once the flow ended.
        assertNull(fragment.getProgressDialog())
    }

    @Test
    fun failedSignUpShowsTheErrorAndReleasesTheProgressDialog() {
        // Creating the user first makes the screen's sign-up fail as already in use.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        signUp(email, "secret2")
        assertTrue(ScreensTestSupport.dialogTexts().contains("The email address is already in use by another account."))
        assertNull(fragment.getProgressDialog())
        // Nothing reaches the backend when Firebase refuses the sign-up.
        assertTrue(backend.received.isEmpty())
    }

    @Test
    fun signOutClearsTheAccountAndPushTokenAndStartsTheEntranceScreen() {
        AccountApplication.setUserId(1234)
        PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_FCM_DEVICE_TOKEN, "push-token")
        activity.findViewById<View>(R.id.btnAccountSignOut).performClick()
        ScreensTestSupport.idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        ScreensTestSupport.idle()
        // The push token is cleared as soon as the confirm is handled, while the user id is reset
        // later, hence the waitUntil.
        assertEquals("", PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_FCM_DEVICE_TOKEN))
        ScreensTestSupport.waitUntil { AccountApplication.getUserId() == -1 }
        assertTrue(activity.isFinishing)
        assertEquals(EntranceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
