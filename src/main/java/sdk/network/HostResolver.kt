package sdk.network

import java.net.InetAddress

/** One resolved host: its name and one of its addresses. */
data class HostIp(val hostName: String, val ipAddress: String)

/** The hosts that resolved; those that failed are left out. */
data class HostResolution(val hostIps: List<HostIp>)

/** Resolves names with the system resolver. */
object HostResolver {
    fun resolveHosts(hosts: List<String>): HostResolution = HostResolution(
        hosts.mapNotNull { host ->
            try {
                HostIp(host, InetAddress.getByName(host).hostAddress ?: return@mapNotNull null)
            } catch (e: Exception) {
                null
            }
        }
    )
}

/** One traceroute probe: the answering address (null if none) and its time. */
data class ProbeResult(val ipAddress: String?, val responseTimeMs: Double)
