package sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.data.model.test.MultiLatencyTestResult
import sdk.network.data.remote.doh.DnsOverHttpClient
import sdk.network.data.remote.doh.IpVersion
import sdk.network.data.remote.network.TracerouteEngine
import sdk.network.data.remote.ping.PingClient

/** DNS over HTTPS, TCP pings and optionally a traceroute for each target host. */
class MultiLatencyTestEngine {
    suspend fun measureLatencies(targetHosts: List<String>, performTraceroute: Boolean): MultiLatencyTestResult =
        withContext(Dispatchers.IO) {
            val dnsResults = targetHosts.map { DnsOverHttpClient().resolve(it, IpVersion.V4) }
            val latencyResults = PingClient().pingAll(targetHosts)
            val tracerouteResults = if (performTraceroute) {
                targetHosts.map { TracerouteEngine().executeTraceroute(it) }
            } else null
            MultiLatencyTestResult(dnsResults, latencyResults, tracerouteResults)
        }
}
