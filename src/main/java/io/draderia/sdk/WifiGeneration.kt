/*
 * Names Wi-Fi generations by code and by the tag found in a capabilities string, with lookups by
 * either.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

enum class WifiGeneration(
    val code: Int,
    val capabilityTag: String?
) {
    @SerializedName("WIFI_4") WIFI_4(4, "HT"),
    @SerializedName("WIFI_5") WIFI_5(5, "VHT"),
    @SerializedName("WIFI_6") WIFI_6(6, "HE"),
    @SerializedName("WIFI_7") WIFI_7(8, "EHT"),

    @SerializedName("WIFI_LEGACY") WIFI_LEGACY(1, null);

    companion object WifiGenerationLookup {
        fun fromCapabilities(capabilities: String): WifiGeneration? {
            // Newest tags are tried first because "VHT" contains "HT", so a Wi-Fi 5 string would
            // otherwise match WIFI_4; WIFI_LEGACY has no tag and never matches.
            return WifiGeneration.entries
                .sortedByDescending(WifiGeneration::ordinal)
                .firstOrNull { it.capabilityTag?.let { tag -> capabilities.contains(tag) } == true }
        }

        fun fromCode(code: Int): WifiGeneration? =
            WifiGeneration.entries.find { it.code == code }
    }
}
