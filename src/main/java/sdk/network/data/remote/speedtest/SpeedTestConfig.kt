package sdk.network.data.remote.speedtest

/** Settings of one speed test; every field has a default so JSON can leave any out. */
data class SpeedTestConfig(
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
    val thresholdHighBps: Long = 25_000_000L
)
