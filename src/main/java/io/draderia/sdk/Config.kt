package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * The remote SDK config, served with the GeoIP answer.
 */
data class Config(
    /** Minutes until a refresh is due. */
    @SerializedName("ttl") val ttl: Long? = null,
    @SerializedName("geoipUrl") val geoipUrl: String? = null,
    @SerializedName("privacy") val privacy: PrivacyConfig? = null,
    @SerializedName("presence") val presence: PresenceConfig? = null,
    /** Days a stored record is kept. */
    @SerializedName("pruneAfter") val pruneAfter: Int? = null,
    @SerializedName("speedtest") val speedtest: SpeedTestConfig? = null,
)

/**
 * The GeoIP answer: the caller's public address, its ISP and location, and the current config.
 */
data class ConfigResponse(
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("isp") val isp: IspInfo? = null,
    @SerializedName("geoip") val geoip: GeoipLocation? = null,
    @SerializedName("config") val config: Config? = null,
)
