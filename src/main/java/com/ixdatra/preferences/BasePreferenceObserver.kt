/*
 * Base for listeners on the app's default shared preferences: register keeps the application
 * context, attaches this listener and calls onRegistered, while unregister detaches it, resets the
 * flag and calls onUnregistered.
 */
package com.ixdatra.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.ixdatra.atomic.AtomicFlag

internal abstract class BasePreferenceObserver : SharedPreferences.OnSharedPreferenceChangeListener {

    private val registrationFlag = AtomicFlag()

    protected lateinit var context: Context

    protected open fun onRegistered(sp: SharedPreferences) {
    }

    protected open fun onUnregistered(sp: SharedPreferences) {
    }

    fun unregister(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Detaching is wrapped so that a failure here still lets the flag reset and the hook run.
        runCatching {
            sp.unregisterOnSharedPreferenceChangeListener(this)
        }
        registrationFlag.reset()
        onUnregistered(sp)
    }

    /**
     * Any failure in the block, including the flag check, makes register return false instead of
     * throwing.
     */
    fun register(context: Context) = runCatching {
        registrationFlag.require()
        // The application context is stored so that subclasses do not hold on to a short-lived
        // context.
        this.context = context.applicationContext
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        sp.registerOnSharedPreferenceChangeListener(this)
        onRegistered(sp)
    }.isSuccess
}
