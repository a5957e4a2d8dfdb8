/*
 * Bridges the Draderia SDK into the consent-partner adapter lifecycle, where clearing user data,
 * initializing, starting and stopping each map to one SDK call. Initialization turns the SDK's
 * callback into a suspending call and hands its Boolean result to test.
 */
package com.ixdatra.adapters.draderia

import android.content.Context
import com.ixdatra.models.Extras
import com.ixdatra.partners.ConsentPartnerAdapter
import com.ixdatra.partners.extensions.test
import io.draderia.sdk.Draderia
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DraderiaAdapter : ConsentPartnerAdapter(
    id = "draderia",
    name = "Draderia",
    version = "1.1.2.0"
) {
    override val consentConfig = DraderiaConsent

    override suspend fun onClearUserData(context: Context) {
        Draderia.clearData()
    }

    override suspend fun onInitialize(context: Context, extras: Extras) {
        // Suspends until Draderia's initialize callback fires, so test only sees the SDK's
        // reported outcome.
        test(initializeSdk(context))
    }

    override suspend fun onStart(context: Context) {
        Draderia.start()
    }

    override suspend fun onStop(context: Context) {
        Draderia.stop()
    }

    /**
     * Suspends until Draderia's callback runs and passes its Boolean through unchanged. A
     * continuation resumes only once, so a second callback would throw.
     */
    private suspend fun initializeSdk(context: Context): Boolean = suspendCoroutine { continuation ->
        Draderia.initialize(context) {
            continuation.resume(it)
        }
    }
}
