/*
 * Describes one Wi-Fi link by ssid, bssid, rssi, frequency and link speed.
 */
package sdk.data.model

data class WiFiConnectionInfo(
    val ssid: String?,
    val bssid: String?,
    val rssi: Int,
    val frequency: Int,
    val linkSpeed: Int,
    val isMetered: Boolean? = null,
)
