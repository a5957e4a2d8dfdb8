package com.ixdatra.models

/**
 * Parameters handed to a partner adapter, as read from the config.
 */
class Extras(private val map: Map<String, Any?>) {

    /**
     * The value under [key] if it is a map; its keys are read as strings.
     */
    fun getMap(key: String): Map<String, Any?>? =
        (map[key] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
}
