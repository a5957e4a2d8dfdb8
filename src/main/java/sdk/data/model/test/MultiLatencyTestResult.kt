package sdk.data.model.test

import sdk.data.model.network.DnsResult
import sdk.data.model.network.PingResult
import sdk.data.model.network.TraceRouteResult

/**
 * Container that groups the DNS, latency and traceroute results.
 */
data class MultiLatencyTestResult(
    val dnsResults: List<DnsResult>,
    val latencyResults: List<PingResult>,
    val tracerouteResults: List<TraceRouteResult>?
)
