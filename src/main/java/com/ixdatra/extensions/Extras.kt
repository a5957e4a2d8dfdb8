/*
 * Helpers that build Extras from pairs and read typed maps out of them.
 */
package com.ixdatra.extensions

import com.ixdatra.models.Extras

public inline fun extrasOf(vararg pairs: Pair<String, Any?>): Extras {
  return Extras(mapOf(*pairs))
}

public inline fun <reified T> Extras.getMapWithType(key: String): Map<String, T>? {
    // Entries whose values are null or not of type T are dropped.
    return getMap(key)
        ?.mapValues { it.value as? T }
        ?.filterValues { it != null }
        ?.mapValues { it.value as T }
}
