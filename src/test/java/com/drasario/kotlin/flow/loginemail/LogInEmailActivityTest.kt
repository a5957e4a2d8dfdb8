/*
 * Drives LogInEmailActivity through its email and password fields, log-in button and
 * reset-password link, against Firebase and a local backend, and checks the dialogs shown, the
 * requests sent and what is stored. Sign-in has two stages: Firebase checks the credentials, then
 * the backend's account/login must know the uid. A failure at either stage shows a dialog and
 * returns the button to its idle state.
 */
package com.drasario.kotlin.flow.loginemail

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.AccountApplication
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.ScreensTestSupport
import com.drasario.kotlin.backend.BackendServer
import com.drasario.kotlin.flow.adpermissions.AdPermissionsActivity
import com.drasario.wapa.R
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LogInEmailActivityTest {
    private lateinit var backend: BackendServer
    private lateinit var activity: LogInEmailActivity
    private val email = "user-${UUID.randomUUID()}@mail.example"

    @Before
    fun setUp() {
        backend = ScreensTestSupport.reset()
        activity = Robolectric.buildActivity(LogInEmailActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = backend.close()

    /** A Firebase user with the password "secret1", and its backend account. */
    private fun registered(): BackendServer.Account {
        // The Task's result is read at once, so the user exists before the test logs in; the
        // backend account gets the same uid.
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user
        return backend.addAccount(user.uid, email)
    }

    private fun logIn(email: String, password: String) {
        activity.findViewById<EditText>(R.id.etEmailField).setText(email)
        activity.findViewById<EditText>(R.id.etPasswordField).setText(password)
        activity.findViewById<Button>(R.id.btnLogIn).performClick()
        ScreensTestSupport.idle()
    }

    /**
     * Waits for a dialog with exactly that text, since Firebase and backend answers come from
     * other threads.
     */
    private fun awaitDialog(text: String) = ScreensTestSupport.waitUntil { ScreensTestSupport.dialogTexts().contains(text) }

    private val button get() = activity.findViewById<Button>(R.id.btnLogIn)

    @Test
    fun emptyEmailOrPasswordShowsItsMessageAndSignsNobodyIn() {
        registered()
        // Whitespace-only input counts as empty for the email and the password alike, and the
        // check stops the flow before any request.
        logIn("  ", "secret1")
        assertTrue(ScreensTestSupport.dialogTexts().contains("You must enter an e-mail address"))
        logIn(email, " ")
        assertTrue(ScreensTestSupport.dialogTexts().contains("You must enter a password"))
        ScreensTestSupport.settle(100)
        // The short settle gives a stray request time to arrive before the backend is checked.
        assertTrue(backend.received.isEmpty())
        assertTrue(button.isEnabled)
    }

    @Test
    fun knownAccountSignsInStoresItAndStartsTheNextScreen() {
        val account = registered()
        account.subscriptionId = "sub-7"
        // Spaces around both fields do not stop the sign-in, yet the stored email keeps them, as
        // the check below shows.
        logIn(" $email ", " secret1 ")
        ScreensTestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AdPermissionsActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)

        val sent = backend.requests("account/login").single()
        assertEquals(account.uid, sent.get("uid").asString)
        // The login request carries a Firebase ID token that verifies to the same uid.
        assertEquals(account.uid, FirebaseAuth.getInstance().verifyIdToken(sent.get("token").asString))
        assertEquals(account.userId, AccountApplication.getUserId())
        assertEquals(" $email ", AccountApplication.getEmail())
        assertEquals("sub-7", AccountApplication.getSubscriptionId())
        // KEY_DIGITS_USER_ID holds the Firebase uid, not the backend user id.
        assertEquals(account.uid, PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_DIGITS_USER_ID))
        ScreensTestSupport.waitUntil { PrimitiveDataStorage.getBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT) }
        // the backend then gets the user's data
        ScreensTestSupport.waitUntil { backend.requests("account/update").isNotEmpty() }
        assertEquals(account.userId, backend.requests("account/update").single().get("userId").asInt)
    }

    @Test
    fun unknownEmailAndWrongPasswordShowTheirMessages() {
        registered()
        // An address Firebase does not know gets its own message and no reset option.
        logIn("nobody-${UUID.randomUUID()}@mail.example", "secret1")
        awaitDialog("This e-mail address is not registered")
        assertTrue(button.isEnabled)
        assertFalse(ScreensTestSupport.dialogTexts().contains("Reset password"))

        logIn(email, "wrong-password")
        awaitDialog("This password is incorrect")
        // A wrong password offers Reset password as the dialog's negative button; pressing it
        // mails a reset to the entered address.
        assertTrue(ScreensTestSupport.dialogTexts().contains("Reset password"))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_negative).performClick()
        ScreensTestSupport.idle()
        assertTrue(FirebaseAuth.getInstance().sentMails().contains("passwordReset:$email"))
        // Neither failure got past Firebase, so the backend received nothing.
        assertTrue(backend.received.isEmpty())
    }

    @Test
    fun unregisteredOrFailedBackendAnswerShowsItsMessageAndStopsTheProgress() {
        // Firebase accepts this user, but with no backend account the backend's answer produces
        // the not-registered message.
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user
        logIn(email, "secret1")
        awaitDialog("This e-mail is not registered with us yet. Please create an account first.")

        // A disabled account shows the generic message with the backend's reason appended.
        backend.addAccount(user.uid, email).disabled = true
        logIn(email, "secret1")
        awaitDialog("Something went wrong, please try again later. x743. accountDisabled")
        // After either failure the button is enabled with its label restored, no user id is stored
        // and the screen stays open.
        assertTrue(button.isEnabled)
        assertEquals("Log in", button.text.toString())
        assertEquals(-1, AccountApplication.getUserId())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun passwordResetSendsTheMailAndRefusesAnEmptyEmail() {
        registered()
        activity.findViewById<View>(R.id.tvLoginResetPassword).performClick()
        // The reset link checks the email field first and sends nothing while it is empty.
        assertTrue(ScreensTestSupport.dialogTexts().contains("You must enter an e-mail address"))

        activity.findViewById<EditText>(R.id.etEmailField).setText(email)
        activity.findViewById<View>(R.id.tvLoginResetPassword).performClick()
        awaitDialog("We have sent you an e-mail to reset your password")
        // Exactly one reset mail, so one click sends once.
        assertEquals(1, FirebaseAuth.getInstance().sentMails().count { it == "passwordReset:$email" })

        activity.findViewById<EditText>(R.id.etEmailField).setText("nobody@mail.example")
        activity.findViewById<View>(R.id.tvLoginResetPassword).performClick()
        // For an address with no user, the dialog shows Firebase's own error text.
        awaitDialog("There is no user record corresponding to this identifier.")
    }
}
