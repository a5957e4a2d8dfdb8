/*
 * Keeps the ping worker's last run time in private preferences and derives the elapsed time from
 * it.
 */
package com.ixdatra.ping

import android.content.Context
import androidx.core.content.edit
import java.util.Date

object PingStorage {
    /**
     * Null when no run is recorded; otherwise milliseconds since the last run.
     */
    val Context.timeSinceLastRun: Long? get() = lastRunTime?.let { Date().time - it }
    /**
     * The -1 default, or any non-positive value, reads as null, meaning never run.
     */
    val Context.lastRunTime: Long? get() = getSharedPreferences("com.ixdatra", Context.MODE_PRIVATE).getLong("pingLastRunTime", -1L).takeIf { it > 0 }
    fun Context.setLastRunTime(time: Long = Date().time) {
        getSharedPreferences("com.ixdatra", Context.MODE_PRIVATE).edit {
            putLong("pingLastRunTime", time)
        }
    }
}
