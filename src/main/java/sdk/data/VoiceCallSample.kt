/*
 * Describes a single voice call measurement as a read-only record that fills in the properties
 * declared by SampleBase. Each network view of the call is stored as a start and end pair: the
 * mobile pair is always present, while the location, Wi-Fi and ISP pairs are nullable. Handovers
 * and the call type sit alongside per-network shares held as Byte values.
 */
package sdk.data

import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.time.TrueTime
import sdk.data.model.voice.CallType
import sdk.data.model.voice.VoiceCallHandover
import sdk.data.model.wifi.WiFiSnapshot

/**
 * Defaults supply the VOICE_CALL type, both version numbers and panelId, so callers pass only the
 * measured data. Each share is a Byte, so it only fits values from -128 to 127.
 */
class VoiceCallSample(
    override val type: MeasurementType = MeasurementType.VOICE_CALL,
    override val modelVersion: Int = 20260521,
    override val sdkVersion: Int = 20260521,
    override val time: TrueTime,
    override val instanceId: String,
    override val standbyBucket: StandbyBucket,
    override val grantedPermissions: List<String>,
    override val appPackageName: String?,
    override val panelId: String? = "timber",
    override val isScreenInteractive: Boolean?,
    val timestampStart: Long,
    val timestampEnd: Long,
    val duration: Int,
    val mobileSnapshotStart: MobileSnapshot,
    val mobileSnapshotEnd: MobileSnapshot,
    val locationSnapshotStart: LocationSnapshot?,
    val locationSnapshotEnd: LocationSnapshot?,
    val wiFiSnapshotStart: WiFiSnapshot?,
    val wiFiSnapshotEnd: WiFiSnapshot?,
    val connectivityType: ConnectivityType,

    // Handovers that were observed during the call
    val handovers: List<VoiceCallHandover>,

    val callType: CallType,
    // Share of the call duration spent on each network type
    val share2g: Byte,
    val share3g: Byte,
    val share4g: Byte,
    val share5g: Byte,
    val shareWifi: Byte,

    val ispNetworkInfoStart: NetworkInfo?,
    val ispNetworkInfoEnd: NetworkInfo?
) : SampleBase()
