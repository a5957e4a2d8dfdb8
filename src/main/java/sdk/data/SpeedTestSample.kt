/*
 * Holds one speed-test measurement record: the common sample fields that override SampleBase, plus
 * system info, the test result, and optional network, connectivity, Wi-Fi, mobile and location
 * data.
 */
package sdk.data

import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.enums.TestOrigin
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.systemInfo.SystemInfo
import sdk.data.model.test.SpeedTestNode
import sdk.data.model.test.SpeedTestResult
import sdk.data.model.time.TrueTime
import sdk.data.model.wifi.WiFiSnapshot

/**
 * As a data class, equality, hashing, copy and toString cover every constructor property. Only
 * type, both version fields, panelId and serverDistance have defaults. Each start and end snapshot
 * is a separate nullable value, so either side may be missing.
 */
data class SpeedTestSample(
    override val type: MeasurementType = MeasurementType.SPEED_TEST,
    override val modelVersion: Int = 20260521,
    override val sdkVersion: Int = 20260521,
    override val time: TrueTime,
    override val instanceId: String,
    override val standbyBucket: StandbyBucket,
    override val grantedPermissions: List<String>,
    override val appPackageName: String?,
    override val panelId: String? = "timber",
    override val isScreenInteractive: Boolean?,
    val systemInfo: SystemInfo,
    val speedTest: SpeedTestResult,
    val ispNetworkInfo: NetworkInfo?,
    val connectivityTypeStart: ConnectivityType?,
    val connectivityTypeEnd: ConnectivityType?,
    val wiFiSnapshotStart: WiFiSnapshot?,
    val wiFiSnapshotEnd: WiFiSnapshot?,
    val mobileSnapshotStart: MobileSnapshot?,
    val mobileSnapshotEnd: MobileSnapshot?,
    val locationSnapshot: LocationSnapshot?,
    val origin: TestOrigin,
    val speedTestNode: SpeedTestNode?,
    val serverDistance: Double? = null,
) : SampleBase()
