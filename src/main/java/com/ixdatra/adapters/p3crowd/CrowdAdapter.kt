/*
 * Connects the P3Crowd SDK to the consent-partner adapter lifecycle. Starting the adapter is what
 * initializes the SDK: its success and error callbacks become a suspending Boolean, true from
 * onSuccess and false from onError, which goes to test. Stopping passes the context on to the SDK.
 */
package com.ixdatra.adapters.p3crowd

import android.content.Context
import com.ixdatra.IxdatraLog
import com.ixdatra.partners.ConsentPartnerAdapter
import com.ixdatra.partners.extensions.test
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import sdk.network.CrowdSDK

class CrowdAdapter : ConsentPartnerAdapter(
    id = "p3crowd",
    name = "P3Crowd",
    version = "1.4.0"
) {
    override val consentConfig = CrowdConsent

    override suspend fun onStart(context: Context) {
        // Every start call runs SDK initialization again.
        test(initializeSdk(context))
    }

    override suspend fun onStop(context: Context) {
        CrowdSDK.stop(context)
    }

    private suspend fun initializeSdk(context: Context): Boolean = suspendCoroutine { continuation ->
        CrowdSDK.init(
            context.applicationContext,
            onSuccess = {
                IxdatraLog.v("P3Crowd SDK has been initialized successfully: $it")
                continuation.resume(true)
            },
            onError = {
                IxdatraLog.v("P3Crowd SDK could not be initialized", it)
                continuation.resume(false)
            }
        )
    }
}
