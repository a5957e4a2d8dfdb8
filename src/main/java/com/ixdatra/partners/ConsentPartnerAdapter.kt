/*
 * Ties a partner adapter's running state to consent: warm-up checks the stored consent and treats
 * none as a refusal, and each later consent change rechecks the consent it delivers; both go
 * through the base class's locked update.
 */
package com.ixdatra.partners

import android.content.Context
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.partners.models.AdapterConsent

/**
 * An adapter that runs only while the stored consent passes its [consentConfig]. From warm-up on,
 * every consent change starts or stops it.
 */
abstract class ConsentPartnerAdapter(
    id: String,
    name: String,
    version: String
) : PartnerAdapter(id, name, version) {

    abstract val consentConfig: AdapterConsent

    @Volatile
    private var appContext: Context? = null

    /**
     * Stays inert until warmUp stores a context, so consent changes before warm-up start nothing.
     */
    private val consentListener: (ConsentData) -> Unit = { consent ->
        appContext?.let { context -> update(context) { consentConfig.validate(context, consent) } }
    }

    init {
        ConsentManager.addListener(consentListener)
    }

    override fun warmUp(context: Context) {
        appContext = context.applicationContext
        update(context) { isConsentValid(context) }
    }

    private fun isConsentValid(context: Context): Boolean =
        ConsentManager.get(context)?.let { consentConfig.validate(context, it) } == true
}
