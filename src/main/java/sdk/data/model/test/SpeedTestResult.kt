package sdk.data.model.test

import sdk.data.model.network.DnsResult

/**
 * Extended model that includes the time series of measurements.
 */
data class SpeedTestResult(
    val latencyMs: Long,
    val jitterMs: Long,
    val downloadBps: Long,
    val uploadBps: Long,
    val isSuccess: Boolean,
    val throughputStatus: ThroughputStatus?, // Final status of the test result.
    val downloadSeries: List<MeasurementPoint>,
    val uploadSeries: List<MeasurementPoint>,
    val dnsMetrics: DnsResult? = null,
    val latencies: List<Long>,
    val dlTcpLatencies: List<Long>? = null,
    val ulTcpLatencies: List<Long>? = null
)
