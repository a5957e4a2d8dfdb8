/*
 * Optional bit counts for IPv4 and IPv6; each is null when absent from the JSON.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

data class PrivacyConfig(
    @SerializedName("ipv4MaskBits") val ipv4MaskBits: Int? = null,
    @SerializedName("ipv6MaskBits") val ipv6MaskBits: Int? = null,
)
