package sdk.data.model.test

import sdk.data.model.network.DnsResult

/**
 * Modelo extendido que incluye la serie temporal de mediciones.
 */
data class SpeedTestResult(
    val latencyMs: Long,
    val jitterMs: Long,
    val downloadBps: Long,
    val uploadBps: Long,
    val isSuccess: Boolean,
    val throughputStatus: ThroughputStatus?, // Status final del resultado del test.
    val downloadSeries: List<MeasurementPoint>,
    val uploadSeries: List<MeasurementPoint>,
    val dnsMetrics: DnsResult? = null,
    val latencies: List<Long>,
    val dlTcpLatencies: List<Long>? = null,
    val ulTcpLatencies: List<Long>? = null
)
