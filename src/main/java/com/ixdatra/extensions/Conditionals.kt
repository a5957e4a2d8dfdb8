/*
 * Provides small precondition helpers: two of them throw IllegalArgumentException with a message
 * built only on failure, and onlyIf returns the result of block or null.
 */
package com.ixdatra.extensions

/**
 * Throws [IllegalArgumentException] with the result of calling [lazyMessage] if the [value] is `false`.
 */
public inline fun requireNotFalse(value: Boolean?, lazyMessage: () -> String = { "Required value was false." }) {
    // Only an explicit false throws; null and true both pass.
    if (value == false) {
        val message = lazyMessage()
        throw IllegalArgumentException(message)
    }
}

/**
 * A null result arises either from a false condition or from block.
 */
internal fun <T> onlyIf(condition: Boolean, block: () -> T): T? {
    return if (condition) block() else null
}

/**
 * Throws [IllegalArgumentException] if any of the [values] is null or empty.
 */
internal fun requireNoneEmpty(vararg values: String?) {
    // For example, requireNoneEmpty("a", "") throws and so does a single null, while a call with
    // no values passes.
    require(values.none { it.isNullOrEmpty() }) { "Required value was null or empty." }
}
