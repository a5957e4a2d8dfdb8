/*
 * Persists one timestamp in private SharedPreferences; reads return 0 when nothing is stored, and
 * each write goes through the KTX edit block, which applies asynchronously.
 */
package io.draderia.sdk

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * SharedPreferences-backed store for the last heartbeat timestamp.
 */
internal class HeartbeatStore(context: Context) {
    /**
     * Lazy, so the preferences file is opened on first access only.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var lastHeartbeat: Long
        get() = preferences.getLong(KEY_LAST_HEARTBEAT, DEFAULT_LAST_HEARTBEAT)
        set(value) = preferences.edit { putLong(KEY_LAST_HEARTBEAT, value) }

    private companion object {
        const val PREFS_NAME = "io.draderia.sdk"
        const val KEY_LAST_HEARTBEAT = "heartbeat_last_run"
        const val DEFAULT_LAST_HEARTBEAT = 0L
    }
}
