/*
 * Receives the ID token requested after sign-up. On success it first stores that account creation
 * finished and when, then builds credentials from the user's uid, the token and the parent's email
 * and submits them to the fragment's view model. A missing token shows error x701 and a failed
 * request shows x702.
 */
package com.drasario.kotlin.flow.account

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.wapa.R
import java.util.Date

internal class TokenCompleteListener(
        private val user: FirebaseUser,
        private val parent: SignUpCompleteListener): OnCompleteListener<GetTokenResult> {

    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            // Both values are saved before the token is checked, so they stay stored even when the
            // x701 path returns.
            PrimitiveDataStorage.saveBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT, true)
            // Date().time is milliseconds since the epoch, stored as a decimal string.
            PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_DATE_CREATED_PROFILE, Date().time.toString())

            val token = task.result?.token ?: run {
                parent.fragment.context?.let {
                    MaterialDialog(it).show {
                        message(text = "${parent.fragment.getString(R.string.general_error_try_again_later)} x701")
                        positiveButton(R.string.general_ok_caps)
                    }
                }

                return
            }

            val uid = user.uid

            val credentials = AccountModels.AccountCredentials(uid, token, parent.email)
            // This is the only path that hands credentials on; every error branch above stops
            // after showing a dialog.
            parent.fragment.viewModel().submitCredentials(credentials)
        } else {
            parent.fragment.context?.let {
                MaterialDialog(it).show {
                    message(text = "${parent.fragment.getString(R.string.general_error_try_again_later)} x702")
                    positiveButton(R.string.general_ok_caps)
                }
            }
        }
    }
}
