/*
 * Describes one connection by its type, optional mobile or Wi-Fi details and VPN state.
 */
package sdk.data.model

data class ConnectivityInfo(
    val type: ConnectivityType,
    val mobileInfo: MobileConnectionInfo? = null,
    val wifiInfo: WiFiConnectionInfo? = null,
    val isVpnActive: Boolean = false,
)
