package com.ixdatra.adapters.draderia

import com.ixdatra.partners.models.AdapterConsent

/**
 * Draderia runs while personal data may be collected.
 */
object DraderiaConsent : AdapterConsent()
