/*
 * Pairs a traceroute destination and its nullable IP with a nullable list of hops.
 */
package sdk.data.model.network

import sdk.data.model.test.TracerouteHop

data class TraceRouteResult(
    val destination: String,
    val ipAddress: String?,
    val tracerouteResults: List<TracerouteHop>?
)
