/*
 * Wraps an AtomicBoolean so concurrent callers agree on a single winner; reset reopens it, letting
 * the next set return true again.
 */
package com.ixdatra.atomic

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A flag that is set once; set() answers true only for the call that switched it.
 */
internal class AtomicFlag {

    private val flag = AtomicBoolean(false)

    fun set(): Boolean = flag.compareAndSet(false, true)

    fun isSet(): Boolean = flag.get()

    fun reset() = flag.set(false)

    /**
     * Throws if the flag is already set, otherwise sets it.
     */
    fun require() {
        check(set()) { "Flag is already set." }
    }
}
