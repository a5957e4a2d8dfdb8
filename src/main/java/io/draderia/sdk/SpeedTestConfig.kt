/*
 * Carries the speed-test settings from the remote config to the engine. SpeedTestConfig mirrors
 * the served JSON, and every field defaults to null when its key is absent.
 * SpeedTestConfigNormalizer checks that config and produces a NormalizedSpeedTestConfig only when
 * the test can run. It clears out-of-range sizes and times so that SpeedTestEngine applies its own
 * defaults instead.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * The speed-test part of the remote config, as served.
 */
data class SpeedTestConfig(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("downloadUrl") val downloadUrl: String? = null,
    @SerializedName("uploadUrl") val uploadUrl: String? = null,
    @SerializedName("bufferSize") val bufferSize: Int? = null,
    @SerializedName("timeoutMillis") val timeoutMillis: Long? = null,
    @SerializedName("chunkSize") val chunkSize: Int? = null,
    @SerializedName("warmupMillis") val warmupMillis: Long? = null,
    @SerializedName("tuning") val tuning: SpeedTestTuning? = null,
    @SerializedName("wifiMonthlyQuota") val wifiMonthlyQuota: Int? = null,
    @SerializedName("mobileMonthlyQuota") val mobileMonthlyQuota: Int? = null,
)

/**
 * Worker counts and speed thresholds for SpeedTestEngine. The thresholds are in bits per second
 * and are compared with each roughly 100 ms sample.
 */
data class SpeedTestTuning(
    @SerializedName("threadCount") val threadCount: Int? = null,
    @SerializedName("lowSpeedThreshold") val lowSpeedThreshold: Long? = null,
    @SerializedName("highSpeedThreshold") val highSpeedThreshold: Long? = null,
    @SerializedName("initialThreads") val initialThreads: Int? = null,
)

/**
 * A speed-test config that may run: enabled, with both URLs. Null values take the engine defaults.
 */
data class NormalizedSpeedTestConfig(
    val downloadUrl: String,
    val uploadUrl: String,
    val bufferSize: Int? = null,
    val timeoutMillis: Long? = null,
    val chunkSize: Int? = null,
    val warmupMillis: Long? = null,
    val tuning: SpeedTestTuning? = null,
    val wifiMonthlyQuota: Int? = null,
    val mobileMonthlyQuota: Int? = null,
)

internal object SpeedTestConfigNormalizer {
    /** Null when the test is off or a URL is missing; sizes and times below 1 fall back to defaults. */
    fun normalize(raw: SpeedTestConfig): NormalizedSpeedTestConfig? {
        // Only an explicit true runs the test; both false and a missing key give null.
        if (raw.enabled != true) return null
        // A blank URL, such as one made only of spaces, counts as missing.
        val downloadUrl = raw.downloadUrl?.takeIf { it.isNotBlank() } ?: return null
        val uploadUrl = raw.uploadUrl?.takeIf { it.isNotBlank() } ?: return null
        // Example: a bufferSize of 0 becomes null and the engine uses 65536. A warmupMillis of 0
        // is kept and means no warm-up, while a negative warm-up becomes null and falls back to
        // 500.
        return NormalizedSpeedTestConfig(
            downloadUrl = downloadUrl,
            uploadUrl = uploadUrl,
            bufferSize = raw.bufferSize?.takeIf { it > 0 },
            timeoutMillis = raw.timeoutMillis?.takeIf { it > 0 },
            chunkSize = raw.chunkSize?.takeIf { it > 0 },
            warmupMillis = raw.warmupMillis?.takeIf { it >= 0 },
            tuning = raw.tuning,
            wifiMonthlyQuota = raw.wifiMonthlyQuota,
            mobileMonthlyQuota = raw.mobileMonthlyQuota,
        )
    }
}
