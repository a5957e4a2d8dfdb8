/*
 * Base TCF consent check that returns null, leaving the decision to subclasses.
 */
package com.ixdatra.partners.consent

import com.ixdatra.consent.models.ConsentData

/**
 * A partner's check of the IAB TCF string (ConsentData.iabString). The base class has no opinion
 * (null); a non-null answer decides for the adapter.
 */
open class TcfConsent {
    open fun validate(consent: ConsentData): Boolean? = null
}
