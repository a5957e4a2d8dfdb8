/*
 * Saves the consent as JSON in the com.ixdatra preferences under one key and hands each newly set
 * value to the registered callbacks. A missing or unreadable stored value reads back as null,
 * which canCollectPersonalData treats as no permission.
 */
package com.ixdatra.consent

import android.content.Context
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.internal.extensions.getObject
import com.ixdatra.internal.extensions.putObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Stores the user's consent and tells the listeners (adapters, ping) when it changes.
 */
object ConsentManager {

    private const val PREFERENCES = "com.ixdatra"
    private const val KEY_CONSENT = "consent"

    /**
     * Copy-on-write, so a callback may add or remove listeners during a notification; the same
     * lambda instance is kept only once.
     */
    private val listeners = CopyOnWriteArraySet<(ConsentData) -> Unit>()

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The stored consent, or null if the user has not chosen yet.
     */
    fun get(context: Context): ConsentData? = preferences(context).getObject<ConsentData>(KEY_CONSENT)

    fun set(context: Context, consent: ConsentData, notifyListeners: Boolean) {
        preferences(context).edit().putObject(KEY_CONSENT, consent).apply()
        // Callbacks run synchronously on the caller's thread after the value is applied; with
        // notifyListeners false the value is stored silently.
        if (notifyListeners) listeners.forEach { it(consent) }
    }

    fun addListener(listener: (ConsentData) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (ConsentData) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * False while no consent is stored.
     */
    fun canCollectPersonalData(context: Context): Boolean =
        get(context)?.canCollectPersonalData(context) == true
}
