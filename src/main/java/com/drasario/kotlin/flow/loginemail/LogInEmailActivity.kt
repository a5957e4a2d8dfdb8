/*
 * Signs a user in with email and password through Firebase Authentication, then hands the user's
 * uid and ID token to the presenter and, on a good answer, stores account details and opens the ad
 * permissions screen. Control runs from the login button to attemptLogIn, which validates the
 * fields, shows button progress and starts sign-in. SignInListener then fetches a token through
 * TokenFetchListener, and that listener calls the presenter's sendAuthToken. The presenter answers
 * through displayLogIn, which runs on the main thread. Errors along the chain hide the progress
 * and show a MaterialDialog, and some messages carry a short code that marks the branch.
 */
package com.drasario.kotlin.flow.loginemail

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.drasario.wapa.R
import com.drasario.AccountApplication
import com.drasario.kotlin.SubscriptionsApplication
import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.kotlin.flow.adpermissions.AdPermissionsActivity
import com.drasario.kotlin.helpers.ButtonProgress
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.mvp.BaseMvpActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogInEmailActivity : BaseMvpActivity<LogInView, LogInPresenter>(), LogInView {

    /**
     * Stays null until onCreate runs. Because attemptLogIn uses a safe call, no sign-in starts
     * while it is null.
     */
    private var auth: FirebaseAuth? = null

    /**
     * Created together with the activity. The token listener reaches it through getPresenter on
     * the activity it holds.
     */
    private var presenter: LogInPresenter = LogInEmailPresenter()


    protected override fun getPresenter(): LogInPresenter {
        return presenter
    }

    // Returns an error message, or null when the email is valid
    private fun validateEmail(): Any? {
        val etEmail = findViewById<EditText>(R.id.etEmailField)
        val email = etEmail.text.toString()

        // Whitespace-only input counts as empty, so "   " trims to "" and returns the message. The
        // Any? return type is why attemptLogIn checks `is String`.
        return if (email.trim().isEmpty()) {
            getString(R.string.loginemail_you_must_enter_an_email)
        } else null
    }

    override fun showEmptyEmailError() {
        MaterialDialog(this).show {
            message(R.string.loginemail_you_must_enter_an_email)
            positiveButton(R.string.general_ok_caps)
        }
    }

    override fun showResetPasswordSent() {
        MaterialDialog(this).show {
            message(R.string.loginemail_reset_password_sent)
            positiveButton(R.string.general_ok_caps)
        }
    }

    // Returns an error message, or null when the password is valid
    private fun validatePassword(): Any? {
        val etPassword = findViewById<EditText>(R.id.etPasswordField)
        val password = etPassword.text.toString()

        // Same rule as the email check. A password of only spaces is rejected here.
        return if (password.trim().isEmpty()) {
            getString(R.string.migrate_empty_password)
        } else null
    }

    override fun showLoading() {
        // Paired with hideLoading. Each listener failure branch and displayLogIn hide the progress
        // again.
        ButtonProgress.show(findViewById(R.id.btnLogIn))
    }

    override fun hideLoading() {
        ButtonProgress.hide(findViewById(R.id.btnLogIn))
    }

    /**
     * Maps Firebase exception types to dialogs. An unregistered address gets no reset option,
     * while a wrong password offers one. Any other error shows its localized message.
     */
    private fun showSignInError(e: Exception?) {
        hideLoading()

        if (e is FirebaseAuthInvalidUserException) {
            val message = getString(R.string.loginemail_this_email_address_is_not_registered)

            showMessage(message, false)
        } else if (e is FirebaseAuthInvalidCredentialsException) {
            val message = getString(R.string.loginemail_this_password_is_incorrect)

            showMessage(message, true)
        } else {
            showMessage(e?.localizedMessage.toString(), false)
        }
    }

    /**
     * A nested class rather than an inner one, so it keeps an explicit reference to the activity.
     * On success it calls getIdToken(true), which forces a fresh token instead of a cached one.
     */
    class SignInListener(private val activity: LogInEmailActivity) : OnCompleteListener<AuthResult> {

        override fun onComplete(task: Task<AuthResult>) {


            if (task.isSuccessful) {
                // Sign in succeeded, fetch the user's ID token

                task.result?.let { result ->
                    result.user?.let { user ->
                        user.getIdToken(true).addOnCompleteListener(TokenFetchListener(user, this))
                    }
                            ?: run {
                        // Reached when sign-in succeeded but the result has no user. The x803
                        // suffix separates this case from x804, where the result itself is null.
                        activity.hideLoading()
                        MaterialDialog(activity).show {
                            message(text = activity.getString(R.string.general_error_try_again_later) + ". x803")
                            positiveButton(R.string.general_ok_caps)
                        }
                    }
                }
                        ?: run {
                    activity.hideLoading()
                    MaterialDialog(activity).show {
                        message(text = activity.getString(R.string.general_error_try_again_later) + ". x804")
                        positiveButton(R.string.general_ok_caps)
                    }
                }

            } else {

                // Any failed sign-in task goes through the exception-type mapping.
                activity.showSignInError(task.exception)
            }
        }

        /**
         * Pairs the signed-in user's uid with the fetched token. It reports x801 when the task
         * succeeds without a token and x802 when the task fails.
         */
        class TokenFetchListener(private val user: FirebaseUser, private val signInListener: SignInListener) : OnCompleteListener<GetTokenResult> {

            override fun onComplete(task: Task<GetTokenResult>) {
                if (task.isSuccessful) {
                    task.result?.token?.let { token ->
                        val uid = user.uid

                        val authTokenInfo = AuthTokenInfo(uid, token)

                        // Progress is left showing here. displayLogIn hides it once the presenter
                        // answers.
                        signInListener.activity.getPresenter().sendAuthToken(authTokenInfo)
                    } ?: run {

                        signInListener.activity.hideLoading()
                        MaterialDialog(signInListener.activity).show {
                            message(text = signInListener.activity.getString(R.string.general_error_try_again_later) + ". x801")
                            positiveButton(R.string.general_ok_caps)
                        }
                    }
                } else {
                    signInListener.activity.hideLoading()
                    MaterialDialog(signInListener.activity).show {
                        message(text = signInListener.activity.getString(R.string.general_error_try_again_later) + ". x802")
                        positiveButton(R.string.general_ok_caps)
                    }
                }
            }
        }
    }

    override fun displayLogIn(viewModel: LogInViewModel) {
        // Moves all view work onto the main dispatcher, whatever thread the presenter calls from.
        GlobalScope.launch(Dispatchers.Main) {

            this@LogInEmailActivity.hideLoading()

            // Both conditions are required. A response with success true but userId 0 falls
            // through to the message checks below.
            if (viewModel.success && viewModel.userId > 0) {
                PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_DIGITS_USER_ID, viewModel.digitsUserId)

                PrimitiveDataStorage.saveBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT, true)

                // Stores the field text untrimmed, although sign-in used the trimmed email.
                AccountApplication.setEmail(findViewById<EditText>(R.id.etEmailField).text.toString())
                AccountApplication.setUserId(viewModel.userId)
                AccountApplication.setSubscriptionId(viewModel.subscriptionId)

                // Both calls get empty callbacks, so their results are not awaited or checked
                // before the screen changes.
                SubscriptionsApplication.refreshSubscriptions { }
                AzureFunctionsGeneralNetworker.updateUser { }

                finish()

                run {
                    val intent = Intent(this@LogInEmailActivity, AdPermissionsActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the
                    // next screen cannot return to this login screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            } else if (viewModel.message == "userShouldRegister") {
                MaterialDialog(this@LogInEmailActivity).show {
                    message(R.string.loginemail_this_email_is_not_registered_with_is)

                    positiveButton(R.string.general_ok_caps)
                }
            } else {

                MaterialDialog(this@LogInEmailActivity).show {
                    // Appends the x743 code and the raw presenter message to the generic error
                    // text.
                    message(text = getString(R.string.general_error_try_again_later) + ". x743. " + viewModel.message)
                    positiveButton(R.string.general_ok_caps)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loginemail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.loginemail_log_in)

        // Must run before setupClickListeners makes the login button usable.
        auth = FirebaseAuth.getInstance()

        setupClickListeners()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow simply closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun showError(msg: String) {
        MaterialDialog(this).show {
            message(text = msg)
            positiveButton(R.string.general_ok_caps)
        }
    }

    private fun attemptLogIn() {
        // Validate the email first, then the password
        val validationError = validateEmail() ?: validatePassword()

        if (validationError is String) {
            MaterialDialog(this).show {
                message(text = validationError)
                positiveButton(R.string.general_ok_caps)
            }

        } else {
            // Reached only when both validators returned null.
            showLoading()

            val email = findViewById<EditText>(R.id.etEmailField).text.toString().trim()

            // The password is trimmed too, so leading and trailing spaces are dropped before it is
            // sent to Firebase.
            val password = findViewById<EditText>(R.id.etPasswordField).text.toString().trim()

            auth?.signInWithEmailAndPassword(email, password)?.addOnCompleteListener(SignInListener(this))

        }
    }

    private fun requestPasswordReset() {
        // Sends the untrimmed field text with no local emptiness check.
        val email = findViewById<EditText>(R.id.etEmailField).text.toString()

        getPresenter().sendPasswordReset(email)
    }

    private fun setupClickListeners() {

        val tvResetPassword = findViewById<TextView>(R.id.tvLoginResetPassword)
        // The reset link and the reset button in the wrong-password dialog both use this same
        // path.
        tvResetPassword.setOnClickListener {
            requestPasswordReset()
        }

        val btnLogin = findViewById<Button>(R.id.btnLogIn)
        btnLogin.setOnClickListener {
            attemptLogIn()
        }

    }

    /**
     * Both variants use "try again" as the positive button. Only the reset variant adds a negative
     * button, which re-reads the email field when tapped.
     */
    private fun showMessage(message: String, displayResetPassword: Boolean) {
        val positiveButtonTitleResourceId = R.string.loginemail_try_again

        if (displayResetPassword) {
            MaterialDialog(this).show {
                message(text = message)


                negativeButton(R.string.login_reset_password) {
                    requestPasswordReset()
                }

                positiveButton(positiveButtonTitleResourceId)
            }
        } else {
            MaterialDialog(this).show {
                message(text = message)
                positiveButton(positiveButtonTitleResourceId)
            }
        }
    }
}
