/*
 * Serves as one shared, stateless success listener for the verification-mail task that does
 * nothing with the result.
 */
package com.drasario.kotlin.flow.account

import com.google.android.gms.tasks.OnSuccessListener

/**
 * The verification mail went out; the user confirms it from the mail, so nothing follows here.
 */
internal object VerificationSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
    }
}
