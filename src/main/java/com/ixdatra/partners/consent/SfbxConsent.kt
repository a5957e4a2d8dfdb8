/*
 * Base consent check that always abstains with null; subclasses override validate to allow or
 * veto.
 */
package com.ixdatra.partners.consent

import android.content.Context
import com.ixdatra.consent.models.ConsentData

/**
 * A partner's own check of the consent platform's state. The base class has no opinion (null);
 * only an explicit false vetoes the adapter.
 */
open class SfbxConsent {
    open fun validate(context: Context, consent: ConsentData): Boolean? = null
}
