/*
 * Bundles one multi-latency test result with the device, radio, network and location state
 * recorded beside it, as a SampleBase subtype. Only time, instanceId, standbyBucket,
 * grantedPermissions and the test result are required; the other snapshots may be null.
 */
package sdk.data

import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.test.MultiLatencyTestResult
import sdk.data.model.time.TrueTime
import sdk.data.model.wifi.WiFiSnapshot

/**
 * Callers usually omit type and both versions, which have defaults. panelId has a fixed default
 * unless one is passed, and may also be passed as null. As a data class, equality, hashing and
 * copy() cover every constructor property, including the whole test result.
 */
data class MultiLatencyTestSample(
    override val type: MeasurementType = MeasurementType.MULTI_LATENCY_TEST,
    override val modelVersion: Int = 20260521,
    override val sdkVersion: Int = 20260521,
    override val time: TrueTime,
    override val instanceId: String,
    override val standbyBucket: StandbyBucket,
    override val grantedPermissions: List<String>,
    override val appPackageName: String?,
    override val panelId: String? = "timber",
    override val isScreenInteractive: Boolean?,
    val mobileSnapshot: MobileSnapshot?,
    val wifiSnapshot: WiFiSnapshot?,
    val connectivityType: ConnectivityType?,
    val locationSnapshot: LocationSnapshot?,
    val multiLatencyTest: MultiLatencyTestResult,
    val ispNetworkInfo: NetworkInfo?,
) : SampleBase()
