/*
 * Supplies wall-clock time corrected by an SNTP offset. fetchTrueDate syncs under a mutex, so
 * callers run one at a time and later ones can reuse a fresh cache. It stores the result and
 * applies its offset. nowMillis applies whatever offset is cached, or none.
 */
package io.draderia.sdk

import android.os.SystemClock
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TrueTimeClock {
    @Volatile
    private var cachedResult: SntpClient.SntpResult? = null

    private val syncMutex = Mutex()

    suspend fun fetchTrueDate(): Date? = syncMutex.withLock {
        val result = syncOffset() ?: return@withLock null
        cachedResult = result
        Date(applyOffset(result.offsetMillis))
    }

    suspend fun fetchTrueTime(): Date = fetchTrueDate()
        ?: throw IllegalArgumentException("TrueTime: not trusted")

    fun nowMillis(): Long {
        val offsetMillis = cachedResult?.offsetMillis ?: 0L
        return applyOffset(offsetMillis)
    }

    private suspend fun syncOffset(): SntpClient.SntpResult? {
        // Age is measured with elapsedRealtime, so wall-clock changes do not stretch or shorten
        // the four-hour window.
        val cached = cachedResult
        // Reuse the cached sync for up to four hours
        if (cached != null &&
            SystemClock.elapsedRealtime() - cached.elapsedRealtimeAtSync <= 14_400_000L
        ) {
            return cached
        }

        // On failure the getOrElse returns null from syncOffset itself, and any older cached
        // result is left in place.
        val result = runCatching {
            SntpClient.queryServers()
        }.onFailure {
            DraderiaLog.w("TrueTime: sync failed", it)
        }.getOrElse { return null }

        DraderiaLog.d("TrueTime: synced (offset=${result.offsetMillis}ms, server=${result.server})")
        return result
    }

    private fun applyOffset(offset: Long): Long {
        // Example: system time 1,000,000 ms with offset -250 gives 999,750.
        return System.currentTimeMillis() + offset
    }
}
