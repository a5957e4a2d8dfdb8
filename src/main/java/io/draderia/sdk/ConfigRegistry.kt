/*
 * Keeps the current config in a volatile snapshot backed by shared preferences and passes changes
 * on to registered listeners. load reads storage once and reports whether a refresh is due; update
 * replaces the snapshot, stores it when the preferences are known and then notifies.
 */
package io.draderia.sdk

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the current config, kept as a [ConfigSnapshot] in the SDK's preferences, and tells the
 * listeners of each change.
 */
internal object ConfigRegistry {

    fun interface ConfigListener {
        fun onConfigChanged(old: Config?, config: Config)
    }

    private val listeners = CopyOnWriteArraySet<ConfigListener>()

    @Volatile
    private var snapshot: ConfigSnapshot? = null

    @Volatile
    private var preferences: SharedPreferences? = null

    val currentConfig: Config?
        get() = snapshot?.config

    fun register(listener: ConfigListener) {
        listeners.add(listener)
    }

    /**
     * Reads the stored snapshot once per process. A stale one still serves until it is five days
     * old. Returns true when a refresh is due.
     */
    fun load(context: Context): Boolean {
        if (preferences == null) {
            val prefs = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
            val stored = prefs.getJson<ConfigSnapshot>("config", ConfigSnapshot::class.java)
            synchronized(this) {
                // An update that ran before this load keeps its snapshot; the stored one only
                // fills an empty slot.
                if (snapshot == null) snapshot = stored?.takeIf { it.isUsable }
                preferences = prefs
            }
        }
        return snapshot?.isRefreshDue ?: true
    }

    /** The new value is set before the listeners are told, so they read it back. */
    fun update(config: Config) {
        val old = synchronized(this) {
            val previous = snapshot?.config
            val next = ConfigSnapshot(config)
            snapshot = next
            // Before any load the preferences are null, so the new config lives in memory only.
            preferences?.edit()?.putJson("config", next, ConfigSnapshot::class.java)?.apply()
            previous
        }
        // Iterates over a copy, outside the lock; a listener that throws is logged and the rest
        // still run.
        for (listener in listeners) {
            runCatching { listener.onConfigChanged(old, config) }
                .onFailure { DraderiaLog.e("ConfigRegistry: listener failed", it) }
        }
    }
}
