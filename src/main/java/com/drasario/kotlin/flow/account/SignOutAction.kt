/*
 * Signs the user out. Fragment local state and the push token are cleared first, then FirebaseUI
 * AuthUI sign-out runs asynchronously. On success the stored account is cleared, the current
 * activity finishes and EntranceActivity starts as a fresh task. On failure an error dialog shows.
 * The local state and token are already cleared by then and stay that way.
 */
package com.drasario.kotlin.flow.account

import android.content.Context
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.drasario.AccountApplication
import com.drasario.kotlin.NotificationsApplication
import com.drasario.kotlin.flow.entrance.EntranceActivity
import com.drasario.wapa.R

internal class SignOutAction(private val context: Context, private val fragment: AccountFragment) {

    /**
     * The dialog argument is not read.
     */
    fun signOut(dialog: MaterialDialog) {
        fragment.clearLocalState()

        NotificationsApplication.setPushToken("")


        val auth = AuthUI.getInstance()

        auth.signOut(context).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                // Only a successful sign-out clears the stored account, so a failure leaves it in
                // place.
                if (task.isSuccessful) {
                    AccountApplication.clearAccount()

                    fragment.lifecycleActivity?.finish()

                    val intent = Intent(context, EntranceActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes the old task's activities, so back
                    // cannot return to the signed-in screens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    fragment.startActivity(intent)
                } else {
                    MaterialDialog(context).show {
                        message(R.string.general_error_try_again_later)
                        positiveButton(R.string.general_ok_caps)
                    }
                }
            }
        })
    }
}
