package sdk.data.model.test

/**
 * A single hop on the route.
 */
data class TracerouteHop(
    val ttl: Int,                 // TTL (Time To Live) or hop number
    val ipAddress: String?,       // IP of the network interface, null if unknown
    val responseTimesMs: List<Double>, // Latencies of the probes
    val isSuccessful: Boolean     // Whether the hop succeeded
)
