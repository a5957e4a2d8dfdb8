/*
 * Measures TCP connect latency to many hosts. Each address gets its own pool task, which connects
 * several times in a row and reduces the times to min, max, average, median and jitter. The caller
 * then collects the results in input order under one shared deadline. When that deadline runs out
 * on a host, that host and all later ones get failed results and their tasks are cancelled. The
 * pool is shut down however collection ends.
 */
package sdk.network.data.remote.ping

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import sdk.data.model.network.PingResult
import sdk.network.HostIp
import sdk.network.HostResolver

class PingClient {
    companion object {
        /** TCP port of the latency pings; tests point it at a local listener. */
        @Volatile
        internal var tcpPort: Int = 443
    }


    /**
     * Connects count times in sequence. Each success records its connect time, and each failure
     * keeps only the latest exception message. If nothing succeeds, the result is a failure, with
     * "All pings failed" when no message was captured, for example when count is 0.
     */
    internal fun performMultipleTcpPings(
        host: String, ip: String, port: Int, count: Int, timeoutMs: Int
    ): PingResult {
        val latencies = mutableListOf<Long>()
        var errorMsg: String? = null

        try {
            // A port outside 0..65535 makes this constructor throw, and the outer catch turns that
            // into a failed result.
            val endpoint = java.net.InetSocketAddress(ip, port)
            for (i in 0 until count) {
                val socket = java.net.Socket()
                val startTime = System.nanoTime()
                try {
                    socket.connect(endpoint, timeoutMs)
                    val endTime = System.nanoTime()
                    // Integer division truncates, so a 1.9 ms connect is recorded as 1.
                    latencies.add((endTime - startTime) / 1_000_000)
                } catch (e: Exception) {
                    errorMsg = e.message
                } finally {
                    try {
                        socket.close()
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            return PingResult(
                host,
                ip,
                port,
                false,
                error = e.message
            )
        }

        if (latencies.isEmpty()) {
            return PingResult(
                host,
                ip,
                port,
                false,
                error = errorMsg ?: "All pings failed"
            )
        }

        val sorted = latencies.sorted()
        val min = sorted.first()
        val max = sorted.last()
        val avg = latencies.average().toLong()
        // For an even count the two middle values are averaged: sorted [10, 20, 40, 50] gives (40
        // + 20) / 2 = 30.
        val median = if (sorted.size % 2 == 0) {
            (sorted[sorted.size / 2] + sorted[sorted.size / 2 - 1]) / 2
        } else sorted[sorted.size / 2]

        // Jitter is the mean absolute difference between consecutive samples in measured order,
        // not sorted order. For example, [10, 30, 20] gives (20 + 10) / 2 = 15, and a single
        // sample gives 0.
        var jitter = 0L
        if (latencies.size > 1) {
            for (i in 1 until latencies.size) {
                jitter += Math.abs(latencies[i] - latencies[i - 1])
            }
            jitter /= (latencies.size - 1).toLong()
        }

        return PingResult(host, ip, port, true, min, max, avg, median, jitter, latencies)
    }

    /**
     * Resolves the names first, then pings the resolved addresses. The default port is read from
     * tcpPort at each call.
     */
    fun pingAll(
        hosts: List<String>,
        port: Int = tcpPort,
        count: Int = 3,
        timeoutPerHostMs: Int = 2000,
        maxTotalDurationMs: Long = 10000
    ): List<PingResult> {
        val resolved = HostResolver.resolveHosts(hosts).hostIps
        return pingAllResolved(resolved, port, count, timeoutPerHostMs, maxTotalDurationMs)
    }

    internal fun pingAllResolved(
        hostIPs: List<HostIp>,
        port: Int = tcpPort,
        count: Int = 3,
        timeoutPerHostMs: Int = 2000,
        maxTotalDurationMs: Long = 10000
    ): List<PingResult> {
        if (hostIPs.isEmpty()) return emptyList()

        // At most 32 threads run at once, so with more hosts the extra tasks wait in the queue and
        // still count against the shared deadline.
        val pool = Executors.newFixedThreadPool(minOf(hostIPs.size, 32))
        // The deadline clock starts before any task is submitted.
        val startTime = System.currentTimeMillis()
        val futures = hostIPs.map { host ->
            pool.submit<PingResult> {
                performMultipleTcpPings(host.hostName, host.ipAddress, port, count, timeoutPerHostMs)
            }
        }
        val results = mutableListOf<PingResult>()
        try {
            // Results are collected in the order of hostIPs, so each result sits at the same index
            // as its host.
            for (i in hostIPs.indices) {
                val host = hostIPs[i]
                val elapsed = System.currentTimeMillis() - startTime
                var remaining = maxTotalDurationMs - elapsed
                // Still give already finished pings a chance to be collected
                if (remaining <= 0) {
                    remaining = 1
                }
                try {
                    results.add(futures[i].get(remaining, TimeUnit.MILLISECONDS))
                } catch (e: TimeoutException) {
                    results.add(
                        PingResult(
                            host.hostName,
                            host.ipAddress,
                            port,
                            false,
                            error = "Timed out (Global)"
                        )
                    )
                    // Cancelling with true interrupts tasks still running. Later hosts are then
                    // marked failed without waiting on them.
                    futures[i].cancel(true)
                    for (j in i + 1 until futures.size) {
                        futures[j].cancel(true)
                        results.add(
                            PingResult(
                                hostIPs[j].hostName,
                                hostIPs[j].ipAddress,
                                port,
                                false,
                                error = "Global timeout exceeded"
                            )
                        )
                    }
                    break
                } catch (e: Exception) {
                    // Any other failure, such as an exception thrown inside the task, records that
                    // host's error, and collection moves on to the next host.
                    results.add(
                        PingResult(
                            host.hostName,
                            host.ipAddress,
                            port,
                            false,
                            error = e.localizedMessage
                        )
                    )
                }
            }
        } finally {
            // Interrupts any task still running so pool threads do not outlive this call.
            pool.shutdownNow()
        }
        return results
    }

}
