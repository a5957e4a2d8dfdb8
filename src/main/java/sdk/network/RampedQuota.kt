package sdk.network

import kotlin.math.ceil

/**
 * Spreads a monthly quota over the 30 days from the first run: after a third of the window a
 * third of the quota may be used, and at least one run is always allowed.
 */
class RampedQuota(private val now: Long, private val maxExecutionPerMonth: Int, private val firstRun: Long) {
    private val allowed: Int
        get() {
            if (maxExecutionPerMonth <= 0) return 0
            val elapsed = (now - firstRun).coerceIn(0L, WINDOW_MS)
            return ceil(maxExecutionPerMonth * elapsed.toDouble() / WINDOW_MS).toInt()
                .coerceIn(1, maxExecutionPerMonth)
        }

    fun hasQuota(currentCount: Int): Boolean = currentCount < allowed

    fun remainingQuota(currentCount: Int): Int = (allowed - currentCount).coerceAtLeast(0)

    private companion object {
        const val WINDOW_MS = 30L * 24 * 60 * 60 * 1000
    }
}
