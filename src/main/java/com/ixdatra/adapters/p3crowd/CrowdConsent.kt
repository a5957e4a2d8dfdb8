package com.ixdatra.adapters.p3crowd

import com.ixdatra.partners.models.AdapterConsent

/**
 * P3Crowd runs while personal data may be collected.
 */
object CrowdConsent : AdapterConsent()
