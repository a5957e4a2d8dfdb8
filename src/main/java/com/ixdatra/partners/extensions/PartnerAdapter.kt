/*
 * Turns a false result from a partner SDK into an AdapterException thrown for this adapter.
 */
package com.ixdatra.partners.extensions

import com.ixdatra.partners.PartnerAdapter
import com.ixdatra.partners.models.AdapterException

/**
 * Fails the running hook (init or start) of this adapter when [value] is false.
 */
fun PartnerAdapter.test(value: Boolean) {
    if (!value) throw AdapterException(this, "$name SDK reported a failure")
}
