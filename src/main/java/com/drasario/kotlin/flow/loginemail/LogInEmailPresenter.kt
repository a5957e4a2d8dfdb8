/*
 * Sends the Firebase token to the backend's login and asks Firebase for a password-reset mail,
 * reporting each result to the attached view.
 */
package com.drasario.kotlin.flow.loginemail

import com.drasario.WapxApplication
import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.kotlin.mvp.BaseMvpPresenter
import com.drasario.wapa.R
import com.google.firebase.auth.FirebaseAuth

class LogInEmailPresenter : BaseMvpPresenter<LogInView>(), LogInPresenter {

    // displayLogIn switches to the main thread itself.
    override fun sendAuthToken(authTokenInfo: AuthTokenInfo) {
        // A null answer becomes a failed LogInViewModel with userId 0 and the no-answer message,
        // so the view always gets a value; view is read when the answer arrives, so a detached
        // view gets nothing.
        AzureFunctionsGeneralNetworker.logIn(authTokenInfo) { answer ->
            view?.displayLogIn(answer ?: LogInViewModel(false, 0, "", "",
                WapxApplication.context().getString(R.string.loginemail_no_answer)))
        }
    }

    // The task's listeners run on the main thread.
    override fun sendPasswordReset(email: String) {
        // Input of only spaces is stopped here, and the trimmed e-mail is what Firebase gets.
        if (email.trim().isEmpty()) {
            view?.showEmptyEmailError()
            return
        }
        FirebaseAuth.getInstance().sendPasswordResetEmail(email.trim()).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                view?.showResetPasswordSent()
            } else {
                view?.showError(task.exception?.localizedMessage
                    ?: WapxApplication.context().getString(R.string.general_error_try_again_later))
            }
        }
    }
}
