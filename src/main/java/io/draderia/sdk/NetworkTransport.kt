/*
 * Maps Android transport constants to serialized network type names and picks the type of a
 * network from its capabilities.
 */
package io.draderia.sdk

import android.net.NetworkCapabilities
import com.google.gson.annotations.SerializedName

enum class NetworkTransport(
    private val legacyType: Int,
    val transport: Int
) {
    @SerializedName(value = "bluetooth")
    BLUETOOTH(legacyType = 7, transport = NetworkCapabilities.TRANSPORT_BLUETOOTH),
    @SerializedName(value = "cellular")
    CELLULAR(legacyType = 0, transport = NetworkCapabilities.TRANSPORT_CELLULAR),
    @SerializedName(value = "ethernet")
    ETHERNET(legacyType = 9, transport = NetworkCapabilities.TRANSPORT_ETHERNET),
    @SerializedName(value = "wifi")
    WIFI(legacyType = 1, transport = NetworkCapabilities.TRANSPORT_WIFI);

    companion object TransportDetector {
        fun fromCapabilities(caps: NetworkCapabilities): NetworkTransport? {
            // The first entry in declaration order wins, so cellular plus Wi-Fi yields CELLULAR; a
            // network carrying none of the four transports yields null.
            return NetworkTransport.entries.firstOrNull {
                caps.hasTransport(it.transport)
            }
        }
    }
}
