package sdk.network.data.remote.speedtest

/** Settings of the heartbeat's speed test with its monthly quotas (0 = none allowed). */
data class SpeedTestBackgroundConfig(
    val downloadUrl: String = "",
    val uploadUrl: String = "",
    val latencyHost: String = "",
    val durationMs: Long = 10_000L,
    val warmUpMs: Long = 2_000L,
    val initialThreadCount: Int = 4,
    val maxThreadCount: Int = 16,
    val bufferSize: Int = 65_536,
    val updateIntervalMs: Long = 250L,
    val thresholdMediumBps: Long = 6_250_000L,
    val thresholdHighBps: Long = 25_000_000L,
    val maximumExecutionPerMonthMobile: Int = 0,
    val maximumExecutionPerMonthWiFi: Int = 0
)
