/*
 * Pairs a config with its save time and derives from that age whether a refresh is due and whether
 * the copy may still serve.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

data class ConfigSnapshot(
    @SerializedName("config")
    val config: Config,

    @SerializedName("time")
    private val time: Long = System.currentTimeMillis()
) {

    val ttlMinutes: Long
        get() = (config.ttl ?: 120).toLong()

    val clampedTtlMinutes: Long
        get() = ttlMinutes.coerceIn(60L, 1440L)

    val isRefreshDue: Boolean
        get() = isOlderThan(clampedTtlMinutes, TimeUnit.MINUTES)

    /**
     * Stays usable past the TTL for up to five days of age; ttl 30 clamps to 60, so at 90 minutes
     * it is due yet usable.
     */
    val isUsable: Boolean
        get() = !isRefreshDue || !isOlderThan(5, TimeUnit.DAYS)

    fun ageMillis(): Long {
        return System.currentTimeMillis() - time
    }

    private fun isOlderThan(ttl: Long, unit: TimeUnit): Boolean {
        return unit.toMillis(ttl) <= ageMillis()
    }
}
