/*
 * Produces random version-4 UUID strings to use as identifiers.
 */
package com.ixdatra.utils

import java.util.UUID

internal object IdGenerator {

    private val zeroPattern = """^[0]+$""".toRegex()

    fun randomUuid(): String = UUID.randomUUID().toString()
}
