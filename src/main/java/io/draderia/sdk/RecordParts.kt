/*
 * Small value types that go into a record; the SerializedName keys fix the JSON field names that
 * Gson writes.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * Coordinates in degrees, taken from android.location.Location by SpeedTestRecordBuilder.
 */
data class DeviceLocation(
    @SerializedName("lat") val lat: Double,
    @SerializedName("lng") val lng: Double,
)

/** The IP address is already masked by [SubnetCalculator]. */
data class DeviceNetwork(
    @SerializedName("transport") val transport: NetworkTransport?,
    @SerializedName("ip") val ip: String?,
    @SerializedName("metered") val metered: Boolean?,
    @SerializedName("isp") val isp: IspInfo?,
    @SerializedName("vpn") val vpn: Boolean?,
)

/**
 * Both rates are in bits per second. Latency and jitter are null when too few latency probes
 * connected to compute them.
 */
data class SpeedtestResult(
    @SerializedName("downloadBps") val downloadBps: Long,
    @SerializedName("uploadBps") val uploadBps: Long,
    @SerializedName("latencyMs") val latencyMs: Long?,
    @SerializedName("jitterMs") val jitterMs: Long?,
)

/**
 * Without SerializedName, Gson uses the property names id and type as the JSON keys.
 */
data class Identifier(
    val id: String?,
    val type: io.draderia.sdk.identifier.IdentifierType?,
)
