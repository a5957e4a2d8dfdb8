/*
 * Holds one voice call as paired start and end readings of time, mobile, location, Wi-Fi and ISP
 * network state, plus handovers, call type and a share byte for each network technology.
 */
package sdk.data.model.voice

import sdk.data.model.ConnectivityInfo
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.time.TrueTime
import sdk.data.model.wifi.WiFiSnapshot

/**
 * Location, Wi-Fi and ISP readings are nullable, so either end of the call may lack them, while
 * time and mobile readings are always required.
 */
data class VoiceCallSnapshot (
    val trueTimeStart: TrueTime,
    val trueTimeEnd: TrueTime,
    val duration: Int,

    val mobileSnapshotStart: MobileSnapshot,
    val mobileSnapshotEnd: MobileSnapshot,
    val locationSnapshotStart: LocationSnapshot?,
    val locationSnapshotEnd: LocationSnapshot?,
    val wiFiSnapshotStart: WiFiSnapshot?,
    val wiFiSnapshotEnd: WiFiSnapshot?,
    val connectivityInfo: ConnectivityInfo,

    val handovers : List<VoiceCallHandover>,
    val callType: CallType,

    val share2g: Byte,
    val share3g: Byte,
    val share4g: Byte,
    val share5g: Byte,
    val shareWifi: Byte,
    val ispNetworkInfoStart: NetworkInfo?,
    val ispNetworkInfoEnd: NetworkInfo?,
)
