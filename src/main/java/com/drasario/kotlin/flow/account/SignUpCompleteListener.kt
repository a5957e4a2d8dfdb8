/*
 * Handles the result of creating a Firebase account. On success it needs both the result and its
 * user, and shows a numbered error dialog (x704, x703) if either is missing. It then sends a
 * verification email and separately asks for a fresh ID token. The token request's completion goes
 * to TokenCompleteListener, which reads this listener's fragment and email. On failure it drops
 * the fragment's progress dialog and shows the exception's message or code x302.
 */
package com.drasario.kotlin.flow.account

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.drasario.wapa.R

/**
 * fragment and email are public because TokenCompleteListener reaches them through its parent
 * reference.
 */
internal class SignUpCompleteListener(val fragment: AccountFragment, val email: String): OnCompleteListener<AuthResult> {

    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val result = task.result ?: run {
                // Each error dialog needs the fragment's context; with a null context it shows
                // nothing and just returns.
                fragment.context?.let {
                    MaterialDialog(it).show {
                        message(text = "${fragment.getString(R.string.general_error_try_again_later)} x704")
                        positiveButton(R.string.general_ok_caps)
                    }
                }
                return
            }

            val currentUser = result.user ?: run {
                fragment.context?.let {
                    MaterialDialog(it).show {
                        message(text = "${fragment.getString(R.string.general_error_try_again_later)} x703")
                        positiveButton(R.string.general_ok_caps)
                    }
                }
                return
            }

            // The verification email and the token request run independently, so the token can
            // complete whatever happens to the email.
            currentUser.sendEmailVerification()
                    .addOnSuccessListener(VerificationSuccessListener)
            // Passing true forces a token refresh from the server rather than using a cached
            // token.
            currentUser.getIdToken(true)
                    .addOnCompleteListener(TokenCompleteListener(currentUser, this))
        } else {
            // On failure the progress dialog is not dismissed here; it is made cancelable so the
            // user can close it, then the fragment's reference is set to null.
            fragment.getProgressDialog()?.let {
                it.isCancelable = true
            }
            fragment.setProgressDialog(null)

            if (fragment.context != null) {
                // The exception's localized message is shown when present; otherwise the generic
                // error with code x302.
                if (task.exception?.localizedMessage != null) {
                    MaterialDialog(fragment.context!!).show {
                        message(text = task.exception!!.localizedMessage)
                        positiveButton(R.string.general_ok_caps)
                    }
                } else {
                    MaterialDialog(fragment.context!!).show {
                        message(text = "${fragment.getString(R.string.general_error_try_again_later)} x302")
                        positiveButton(R.string.general_ok_caps)
                    }
                }
            }
        }
    }
}
