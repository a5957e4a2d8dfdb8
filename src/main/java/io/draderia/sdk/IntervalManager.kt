/*
 * Throttles speed test runs: saveLastRunTime stores the wall-clock time in private preferences,
 * and isIntervalElapsed measures the gap from that stamp.
 */
package io.draderia.sdk

import android.content.Context

object IntervalManager {
    fun saveLastRunTime(context: Context) {
        context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
            .edit()
            .putLong("speedtest_last_run", System.currentTimeMillis())
            .apply()
    }

    fun isIntervalElapsed(context: Context): Boolean {
        val lastRunTime = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
            .getLong("speedtest_last_run", 0)
        // A missing stamp reads as 0, so the gap is huge and the check passes; a stamp 30 s old
        // gives 30000 and fails.
        val elapsed = System.currentTimeMillis() - lastRunTime
        // Minimum gap between runs: one minute
        if (elapsed < 60_000L) {
            DraderiaLog.d("IntervalManager: interval not reached (${elapsed}ms)")
            return false
        }
        return true
    }
}
