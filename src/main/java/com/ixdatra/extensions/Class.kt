/*
 * Reflection helpers that check for a class by name and create instances of one.
 */
package com.ixdatra.extensions

internal inline fun classExists(className: String): Boolean {
    return runCatching { Class.forName(className) }.isSuccess
}

internal inline fun <reified T : Any> Class<*>.instantiate(): T {
    // Needs a no-argument constructor.
    return getDeclaredConstructor().newInstance() as T
}
