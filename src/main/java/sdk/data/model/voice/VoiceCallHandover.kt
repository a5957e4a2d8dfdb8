package sdk.data.model.voice

import sdk.data.enums.mobile.NetworkType
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot

/**
 * Captures the voice call movement based on the handover.
 * @param callState The state of the call that was handed over.
 * @param deltaSeconds The offset between the mobile signal snapshot and the call state moment in seconds.
 * @param mobileSnapshotBeforeHandover The mobile network information before the call has started.
 * @param mobileSnapshotAtHandover The mobile network information on call start.
 * @param locationSnapshot The location that is closest to the call start. If no suitable location is found, this will be null.
 * @param voiceCallNetworkType The voice call network type on call start.
 * @param callType The type of the call.
 * @param connectivityType Type of the connection to a cellular network.
 */
data class VoiceCallHandover(
    val callState: CallState,
    val deltaSeconds: Int,
    val mobileSnapshotBeforeHandover: MobileSnapshot,
    val mobileSnapshotAtHandover: MobileSnapshot,
    val locationSnapshot: LocationSnapshot?,
    val voiceCallNetworkType: NetworkType,
    val callType: CallType,
    val connectivityType: ConnectivityType
)
