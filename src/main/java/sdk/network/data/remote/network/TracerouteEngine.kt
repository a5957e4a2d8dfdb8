package sdk.network.data.remote.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sdk.data.model.network.TraceRouteResult
import sdk.data.model.test.TracerouteHop
import sdk.network.ProbeResult

class TracerouteEngine {
    companion object {
        private const val TAG = "TracerouteEngine"
        private const val MAX_HOPS = 30
        private const val PROBES_PER_HOP = 2
        private const val DEFAULT_TIMEOUT_SECONDS = 1
        private val IP_PATTERN = Pattern.compile("(?i)from\\s+([0-9a-f:.]+)")
        private val TIME_PATTERN = Pattern.compile("time=([0-9.]+)")

        /**
         * Holds the probed IPv6 prefix: null means not probed yet, empty means no working IPv6
         * ping was found, anything else is a prefix ending in the TTL flag. Threads that call
         * before the first probe finishes may each run the probe.
         */
        @Volatile
        private var ipv6Command: List<String>? = null
    }

    /**
     * Builds the appropriate ping command for IPv6.
     * Returns an empty list if IPv6 is not supported on the device.
     */
    private fun buildIpv6Command(target: String, ttl: Int, timeout: Int): List<String> {
        val cached = ipv6Command
        if (cached != null) {
            // The cached prefix ends with the TTL flag, so the TTL value must come right after it.
            return if (cached.isEmpty()) emptyList() else cached + listOf(
                "$ttl",
                "-W", "$timeout",
                "-c", "1",
                target
            )
        }

        // Candidate command prefixes, tried in order; -n keeps reply addresses numeric for IP_PATTERN
        val potentialCommands = listOf(
            listOf("ping6", "-n", "-t"),
            listOf("ping", "-n", "-6", "-t"),
            listOf("ping", "-n", "-6", "-h"),
            listOf("ping6", "-n", "-h")
        )

        for (cmdPrefix in potentialCommands) {
            try {
                // Each candidate is tried against the loopback address with TTL 1 and a one-second
                // wait, so a working syntax answers quickly.
                val testCmd = cmdPrefix + listOf("1", "-W", "1", "-c", "1", "::1")
                val process = ProcessBuilder(testCmd)
                    .redirectErrorStream(true)
                    .start()

                // Read output to detect "Usage:" which indicates a syntax mismatch
                val output = process.inputStream.bufferedReader().readText()

                // Guard against process hangs
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    continue
                }

                // Exit code 1 is accepted as well as 0, so a probe that simply gets no reply still
                // counts as valid syntax.
                val exitCode = process.exitValue()

                // Exit code must be 0 or 1, and the output must not contain
                // usage instructions or complaints
                val isValidSyntax = exitCode in 0..1 && 
                    !(output.contains("Usage:", ignoreCase = true) || 
                      output.contains("invalid option", ignoreCase = true) ||
                      output.contains("unrecognized", ignoreCase = true) ||
                      output.contains("unknown option", ignoreCase = true) ||
                      output.contains("deprecated", ignoreCase = true) ||
                      output.contains("not found", ignoreCase = true))

                // Syntax is valid if exit code is successful and no usage instructions/complaints found
                if (isValidSyntax) {
                    ipv6Command = cmdPrefix
                    return cmdPrefix + listOf(
                        "$ttl",
                        "-W", "$timeout",
                        "-c", "1",
                        target
                    )
                }
            } catch (e: Exception) {
                // Command not available
            }
        }

        // No IPv6 command available on this device
        ipv6Command = emptyList()
        return emptyList()
    }

    fun performSinglePing(
        target: String,
        ttl: Int,
        timeout: Int,
        isIpv6: Boolean
    ): ProbeResult {
        var process: Process? = null
        return try {
            val command = if (isIpv6) {
                val ipv6Cmd = buildIpv6Command(target, ttl, timeout)
                // No usable IPv6 ping means an empty probe result with time -1.0, without starting
                // any process.
                if (ipv6Cmd.isEmpty()) return ProbeResult(null, -1.0)
                ipv6Cmd
            } else {
                // -n: replies give the numeric address IP_PATTERN reads, for a name target too
                listOf(
                    "ping", "-n", "-c", "1",
                    "-t", "$ttl",
                    "-W", "$timeout",
                    target
                )
            }

            process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()

            var lastIp: String? = null
            var lastTimeMs: Double? = null
            val output = StringBuilder()

            // Every line is parsed, and the last IP and the last time seen are kept, so later
            // lines override earlier ones.
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                reader.forEachLine { line ->
                    output.appendLine(line)
                    val result = parsePingLine(line)
                    if (result.ipAddress != null) lastIp = result.ipAddress
                    if (result.responseTimeMs >= 0) lastTimeMs = result.responseTimeMs
                }
            }

            // Allows two seconds beyond the ping's own timeout; for example, a 1 s timeout waits
            // up to 3 s.
            val completed = process.waitFor(timeout.toLong() + 2, TimeUnit.SECONDS)
            if (!completed) process.destroyForcibly()
            
            ProbeResult(lastIp, lastTimeMs ?: -1.0)
        } catch (e: Exception) {
            // Restores the interrupt flag so callers can still see the interruption.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            ProbeResult(null, -1.0)
        } finally {
            // Runs on every path, including early return and exceptions, so no ping process is
            // left running.
            process?.destroy()
        }
    }

    /**
     * Executes a traceroute to the given host.
     *
     * @param host Target hostname or IP address
     * @param timeoutSeconds Timeout per probe in seconds
     * @param probes Number of probe packets per hop
     * @param onHopCallback Optional callback invoked for each discovered hop
     * @return TraceRouteResult with all discovered hops
     */
    suspend fun executeTraceroute(
        host: String,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
        probes: Int = PROBES_PER_HOP,
        onHopCallback: ((TracerouteHop) -> Unit)? = null
    ): TraceRouteResult = withContext(Dispatchers.IO) {
        // Only a literal containing ':' selects IPv6; a hostname always uses the IPv4 command.
        val isIpv6 = host.contains(':')
        val hops = mutableListOf<TracerouteHop>()
        var reached = false

        for (ttl in 1..MAX_HOPS) {
            var hopIp: String? = null
            val times = mutableListOf<Double>()
            // If probes report different IPs, the last non-null one wins. Only probes that replied
            // add a time.
            repeat(probes) {
                val probe = performSinglePing(host, ttl, timeoutSeconds, isIpv6)
                if (probe.ipAddress != null) hopIp = probe.ipAddress
                if (probe.responseTimeMs >= 0) times.add(probe.responseTimeMs)
            }

            // A hop is recorded even with no reply, as a null IP and an empty times list.
            val hop = TracerouteHop(ttl, hopIp, times, hopIp != null)
            hops.add(hop)
            onHopCallback?.invoke(hop)

            val ip = hopIp
            // Stops at the first hop matching the target; otherwise runs all 30 TTLs and reports
            // not reached.
            if (ip != null && isDestinationReached(host, ip)) {
                reached = true
                break
            }
        }

        TraceRouteResult(host, hops.lastOrNull()?.ipAddress?.takeIf { reached }, hops)
    }

    internal fun isDestinationReached(target: String, currentIp: String): Boolean {
        return try {
            val targetAddr = InetAddress.getByName(target)
            val currentHopAddr = InetAddress.getByName(currentIp)
            // Compares resolved addresses, so a hostname target can match the numeric IP a hop
            // reports.
            targetAddr == currentHopAddr
        } catch (e: Exception) {
            // Fall back to a plain string comparison if resolution fails
            target.equals(currentIp, ignoreCase = true)
        }
    }

    internal fun parsePingLine(line: String): ProbeResult {
        val ipMatcher = IP_PATTERN.matcher(line)
        val ip = if (ipMatcher.find()) {
            val rawIp = ipMatcher.group(1)
            rawIp?.takeIf { it.endsWith("::") } ?: rawIp?.trimEnd(':')
        } else {
            null
        }

        val timeMatcher = TIME_PATTERN.matcher(line)
        // -1.0 marks a line that has no time value.
        val time = if (timeMatcher.find()) timeMatcher.group(1)?.toDouble() ?: -1.0 else -1.0

        return ProbeResult(ip, time)
    }
}
