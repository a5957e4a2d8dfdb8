/*
 * Holds readings for one access point, with signal in dBm and frequency in MHz, and formats them
 * as an indented, multi-line text block.
 */
package sdk.data.model.wifi

import sdk.data.enums.wifi.WiFiStandard

data class NearbyAP(
    val bssid: String,
    val ssid: String,
    val signalDbm: Int,
    val standard: WiFiStandard,
    val frequency: Int,
    val channelWidth: Int?,
    val security: String?,
    val manufacturer: String?
) {
    //------------------------------------------------------------
    // toString()
    //------------------------------------------------------------
    override fun toString(): String {
        // Each entry ends in a newline, including the closing brace, so the text always ends with
        // a line break.
        return buildString {
            append("NearbyAP {\n")

            append("  ssid           : $ssid\n")

            append("  bssid          : $bssid\n")

            append("  standard       : $standard\n")

            append("  signal         : ${signalDbm} dBm\n")
            append("  frequency      : ${frequency} MHz\n")
            // A null width prints as Unknown, while 80 prints as 80 MHz.
            append("  channel width  : ${channelWidth?.let { "$it MHz" } ?: "Unknown"}\n")
            append("  security   : $security\n")

            append("}\n")

        }
    }




}
