/*
 * Returns the list it was given as is, without copying.
 */
package com.ixdatra.config.models

/**
 * The adapters a config asks for; PartnerRegistry initializes these and stops the rest.
 */
class ConfigSnapshot(private val adapters: List<AdapterDefinition>) {

    fun adapterDefinitions(): List<AdapterDefinition> = adapters
}
