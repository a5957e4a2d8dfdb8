/*
 * Holds one reading of Wi-Fi state: the connection, link details and speeds, nearby access points
 * and optional router data. toString turns it into a multi-line block for logs, with some nulls
 * shown as "Unknown".
 */
package sdk.data.model.wifi

import android.net.wifi.SupplicantState
import sdk.data.enums.wifi.WiFiStandard

/**
 * The var fields can be changed after construction, and because this is a data class, changing
 * them also changes equals and hashCode.
 */
data class WiFiSnapshot(
    val nearbyApsScanAgeMillis: Long,
    val isConnected: Boolean,
    val ssid: String?,
    val bssid: String?,
    val standard: WiFiStandard,
    val signalDbm: Int?,
    val frequency: Int?,
    val channelWidth: Int?,
    val security: String?,
    val nearbyCount: Int?,
    val nearbyAps: List<NearbyAP> = emptyList(),
    val supplicantState: SupplicantState?,
    val linkSpeed: Int?,
    var linkSpeedRx: Int?,
    var linkSpeedTx: Int?,
    var linkSpeedRxMax: Int?,
    var linkSpeedTxMax: Int?,
    var manufacturer: String?,
    var isMetered: Boolean? = null,
    val routerInfo: RouterInfo? = null
) {
    override fun toString() = buildString {
        appendLine("WiFiSnapshot {")
        appendLine("  nearbyApsScanAgeMillis: $nearbyApsScanAgeMillis")
        appendLine("  status         : ${if (isConnected) "CONNECTED" else "DISCONNECTED"}")
        appendLine("  ssid           : $ssid")
        appendLine("  bssid          : $bssid")
        appendLine("  standard       : $standard")
        // A null signal, width or frequency prints "Unknown", and a null security prints
        // "Open/Unknown".
        appendLine("  signal         : ${signalDbm?.let { "$it dBm" } ?: "Unknown"}")
        appendLine("  channel width  : ${channelWidth?.let { "$it MHz" } ?: "Unknown"}")
        appendLine("  frequency      : ${frequency?.let { "$it MHz" } ?: "Unknown"}")
        appendLine("  security       : ${security ?: "Open/Unknown"}")
        // Speeds are interpolated as they are, so a missing value prints "null".
        appendLine("  linkSpeed      : Current: $linkSpeed Mbps (Rx: $linkSpeedRx / Tx: $linkSpeedTx)")
        appendLine("  maxSpeed       : Max: (Rx: $linkSpeedRxMax / Tx: $linkSpeedTxMax)")
        appendLine("  discovery      : Nearby Count: $nearbyCount")
        // The list prints in "[a, b]" form, with each entry using NearbyAP's own toString.
        appendLine("  Nearby APS: \n$nearbyAps")
        // append rather than appendLine leaves no trailing newline after the brace.
        append("}")
    }
}
