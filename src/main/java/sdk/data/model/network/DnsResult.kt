/*
 * Records a DNS lookup for one host: whether it succeeded, total latency and resolved IPs.
 * Per-phase timings and the HTTP code default to -1.
 */
package sdk.data.model.network

data class DnsResult(
    val success: Boolean,
    val host: String,

    val totalLatencyMs: Long,

    val tcpConnectLatencyMs: Long = -1L,
    val tlsHandshakeLatencyMs: Long = -1L,
    val serverQueryLatencyMs: Long = -1L,
    val responseParseLatencyMs: Long = -1L,

    val ips: List<String>,
    val httpResponseCode: Int = -1
)
