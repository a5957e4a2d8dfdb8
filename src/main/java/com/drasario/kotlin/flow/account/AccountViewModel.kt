/*
 * submitCredentials posts the new user's credentials to account/create, then on the main thread
 * closes the fragment's progress dialog and either stores the account in PrimitiveDataStorage and
 * AccountApplication or shows an error.
 */
package com.drasario.kotlin.flow.account

import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.AccountApplication
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.wapa.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Makes the backend account of a new sign-up and stores it.
 */
class AccountViewModel(private val fragment: AccountFragment) {

    fun submitCredentials(credentials: AccountModels.AccountCredentials) {
        AzureFunctionsGeneralNetworker.createAccount(credentials) { answer ->
            GlobalScope.launch(Dispatchers.Main) {
                fragment.getProgressDialog()?.dismiss()
                fragment.setProgressDialog(null)
                // A missing answer, success false, or a userId of 0 or less all count as failure,
                // so nothing is stored unless the backend gave a positive id.
                if (answer != null && answer.success && answer.userId > 0) {
                    PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_DIGITS_USER_ID, answer.digitsUserId)
                    AccountApplication.setEmail(credentials.email)
                    AccountApplication.setUserId(answer.userId)
                    AccountApplication.setSubscriptionId(answer.subscriptionId)
                } else {
                    // context is null once the fragment has left its activity, and then no error
                    // is shown.
                    fragment.context?.let {
                        MaterialDialog(it).show {
                            message(text = fragment.getString(R.string.general_error_try_again_later) + ". " + (answer?.message ?: ""))
                            positiveButton(R.string.general_ok_caps)
                        }
                    }
                }
            }
        }
    }
}
