/*
 * Takes a snapshot of the current Wi-Fi connection as a WifiInfoModel, which Gson writes with the
 * SerializedName keys. WifiInfoFactory first checks ConnectivityTracker's transport, then reads
 * WifiManager's connection info and drops the values the platform uses for unknown.
 */
package io.draderia.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.google.gson.annotations.SerializedName

data class WifiInfoModel(
    @SerializedName("ssid") val ssid: String?,
    @SerializedName("bssid") val bssid: String?,
    @SerializedName("rssi") val rssi: Int?,
    @SerializedName("frequency") val frequency: Int?,
    @SerializedName("linkSpeed") val linkSpeed: Int?,
    @SerializedName("generation") val generation: WifiGeneration?,
)

internal object WifiInfoFactory {
    /** Null when the current network is not Wi-Fi or the connection info cannot be read. */
    @SuppressLint("MissingPermission")
    fun create(context: Context): WifiInfoModel? {
        // The transport check comes first, so WifiManager is touched only when the tracked
        // transport is Wi-Fi.
        if (ConnectivityTracker.transport != NetworkTransport.WIFI) return null
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val info = runCatching { manager.connectionInfo }.getOrNull() ?: return null
        // The platform wraps a known SSID in double quotes. After they are stripped, a blank name
        // or the unknown-SSID placeholder becomes null. Frequency and link speed of 0 or below
        // also become null, and wifiStandard is read only on API 30 (R) and later.
        return WifiInfoModel(
            ssid = info.ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID },
            bssid = info.bssid,
            rssi = info.rssi,
            frequency = info.frequency.takeIf { it > 0 },
            linkSpeed = info.linkSpeed.takeIf { it > 0 },
            generation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WifiGeneration.fromCode(info.wifiStandard) else null,
        )
    }
}
