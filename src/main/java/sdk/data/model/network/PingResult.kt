/*
 * Summarises pings to a host with an optional IP and port. Min, max, average, median and jitter
 * default to -1, and latencies default to an empty list.
 */
package sdk.data.model.network

data class PingResult(
    val host: String,
    val ipAddress: String?,
    val port: Int?,
    val success: Boolean,

    val minMs: Long = -1,
    val maxMs: Long = -1,
    val avgMs: Long = -1,
    val medianMs: Long = -1,
    val jitterMs: Long = -1,

    val latencies: List<Long> = emptyList(),
    val error: String? = null
)
