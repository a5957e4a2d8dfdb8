/*
 * Exception that records which partner adapter failed, with optional message and cause.
 */
package com.ixdatra.partners.models

import com.ixdatra.partners.PartnerAdapter

class AdapterException(
    val adapter: PartnerAdapter,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
