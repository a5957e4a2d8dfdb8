/*
 * Wraps each assigned value in a new WeakReference, so the owning object does not keep it alive.
 */
package com.ixdatra.kotlin

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * Property delegate that holds its value weakly; it reads null once the value is collected.
 */
internal class WeakReferenceDelegate<T : Any> {

    private var reference: WeakReference<T>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Assigning null drops the reference rather than wrapping null.
        reference = value?.let { WeakReference(it) }
    }
}
