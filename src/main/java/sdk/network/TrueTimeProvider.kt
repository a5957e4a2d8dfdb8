/*
 * Gives a time that a change to the device clock cannot move. An NTP sync stores the server time
 * next to SystemClock.elapsedRealtime(), and each later read adds the elapsed time since then.
 * fetchNtpTime queries the servers in order and hands the answer to ApplySyncResultTask.
 * applySyncResult writes the offset, the local sync moment, the server time and the elapsed stamp
 * into prefs, and getTrueTime reads the last two back.
 */
package sdk.network

import android.os.SystemClock
import java.util.TimeZone
import sdk.data.enums.Trusted
import sdk.data.model.time.TrueTime

/** One SNTP answer: offset of the device clock, round-trip delay, server time, server name. */
data class SntpResult(val offset: Long, val delay: Long, val ntpTime: Long, val server: String)

/**
 * Time that does not trust the device clock: the last NTP time advanced by the elapsed time since
 * that sync. Without a sync the wall clock is given as NOT_TRUSTED.
 */
object TrueTimeProvider {
    /**
     * Must be assigned before applySyncResult or getTrueTime runs; until then either call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var prefs: ConfigPrefs

    /** Servers tried in order; tests point this at a local server. */
    @Volatile
    internal var ntpServers: List<String> = listOf("pool.ntp.org")

    /** Throws when every server fails. */
    suspend fun fetchNtpTime() {
        ApplySyncResultTask(NtpQueryLauncher(ntpServers).query()).run()
    }

    fun applySyncResult(result: SntpResult) {
        prefs.cachedInternetTimeOffset = result.offset
        prefs.setSyncedTimestamp(System.currentTimeMillis())
        prefs.setCachedTimestamp(result.ntpTime)
        // Taken right after the server time is stored, so the two values describe the same moment.
        prefs.setCachedElapsedTimestamp(SystemClock.elapsedRealtime())
    }

    suspend fun getTrueTime(): TrueTime {
        val wall = System.currentTimeMillis()
        // TimeZone.getOffset returns milliseconds and includes daylight saving: a zone at UTC+2
        // gives 7_200_000, which becomes 120.
        val offsetMinutes = TimeZone.getDefault().getOffset(wall) / 60_000
        val cached = prefs.cachedTimestamp
        val cachedElapsed = prefs.cachedElapsedTimestamp
        val elapsed = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts at boot: an older sync than that is not used
        if (cached > 0L && cachedElapsed > 0L && elapsed >= cachedElapsed) {
            // Example: cached 1_000_000, cachedElapsed 5_000 and elapsed 65_000 give 1_000_000 +
            // 60_000 = 1_060_000.
            return TrueTime(cached + (elapsed - cachedElapsed), Trusted.TRUSTED, offsetMinutes)
        }
        return TrueTime(wall, Trusted.NOT_TRUSTED, offsetMinutes)
    }
}
