/*
 * Decides whether a speed test may run under a monthly quota kept in shared preferences. Wi-Fi has
 * its own counter and window start, and every other transport, including none, shares a second
 * pair; the keys are picked from the tracker's current transport on every access. checkQuota reads
 * the state or resets the window, while the count rises only through incrementCount.
 */
package io.draderia.sdk

import android.content.Context
import androidx.core.content.edit
import java.util.concurrent.TimeUnit

class QuotaManager(
    private val context: Context,
    private val config: NormalizedSpeedTestConfig,
) {
    private val transport: NetworkTransport?
        get() = ConnectivityTracker.transport

    private val isWifi: Boolean
        get() = transport == NetworkTransport.WIFI

    private val countKey: String
        get() = when (transport) {
            NetworkTransport.WIFI -> "speedtest_count_wifi"
            else -> "speedtest_count_mobile"
        }

    private val monthStartKey: String
        get() = when (transport) {
            NetworkTransport.WIFI -> "speedtest_month_start_wifi"
            else -> "speedtest_month_start_mobile"
        }

    /**
     * Zeroes the count and stamps the window start in one edit, applied asynchronously under the
     * KTX default.
     */
    private fun resetWindow() {
        DraderiaLog.d("QuotaManager: resetting quota window")
        val prefs = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
        prefs.edit {
            putInt(countKey, 0)
                .putLong(monthStartKey, System.currentTimeMillis())
        }
    }

    /**
     * Charges whichever transport is active at call time, which may differ from the one checkQuota
     * used if connectivity changed between the calls.
     */
    fun incrementCount() {
        val prefs = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
        val current = prefs.getInt(countKey, 0)
        prefs.edit { putInt(countKey, current + 1) }
    }

    fun checkQuota(): Boolean {
        val now = System.currentTimeMillis()
        val quota =
            if (isWifi) {
                config.wifiMonthlyQuota
            } else {
                config.mobileMonthlyQuota
            }

        // A null, zero or negative quota refuses every test rather than meaning unlimited.
        if (quota == null || quota <= 0) {
            DraderiaLog.d("QuotaManager: quota not configured")
            return false
        }

        val prefs = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
        val count = prefs.getInt(countKey, 0)
        val windowStart = prefs.getLong(monthStartKey, 0L)
        val elapsed = now - windowStart

        // With no stored start, windowStart is 0, so the first check always opens a window and
        // allows a test. Any window 30 days old or older likewise resets the count.
        if (elapsed >= MONTH_MILLIS) {
            resetWindow()
            return true
        }

        if (count >= quota) {
            DraderiaLog.d("QuotaManager: monthly quota exhausted ($count/$quota)")
            return false
        }

        // Whole days elapsed in the current window, capped at 30
        val daysElapsed = (elapsed / DAY_MILLIS).coerceAtMost(30L)
        // Spreads the quota evenly over 30 days. With quota 10 and 7 whole days elapsed, the
        // budget is 70/30 ≈ 2.33, so counts 0 to 2 pass and a count of 3 is refused.
        val budgetByNow = (quota.toDouble() * daysElapsed) / 30.0

        // On the window's first day the budget is 0, so count 0 is refused and only the resetting
        // call lets a test through.
        if (count >= budgetByNow) {
            DraderiaLog.d("QuotaManager: rate limiting")
            return false
        }

        return true
    }

    companion object {
        private val DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
        private val MONTH_MILLIS = TimeUnit.DAYS.toMillis(30)
    }
}
