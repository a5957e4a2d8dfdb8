/*
 * Defaults give a 60-minute interval, no target hosts and traceroute turned off.
 */
package sdk.network.data.remote.model

data class MultiLatencyTestConfig(
    val executionIntervalMinutes: Int = 60,
    val targetHosts: List<String> = emptyList(),
    val performTraceroute: Boolean = false
)
