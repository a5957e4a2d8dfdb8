package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a no-argument constructor exists and missing keys stay null.
 */
data class GeoipLocation(
    @SerializedName("city") val city: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("postalCode") val postalCode: String? = null,
    @SerializedName("region") val region: String? = null,
    @SerializedName("regionCode") val regionCode: String? = null,
    @SerializedName("timezone") val timezone: String? = null
)
