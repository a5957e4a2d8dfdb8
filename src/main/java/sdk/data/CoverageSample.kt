/*
 * Holds one coverage measurement as an immutable data class that fills in the shared fields
 * declared by SampleBase and adds the device's location, radio snapshots and connectivity type.
 */
package sdk.data

import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.time.TrueTime
import sdk.data.model.wifi.WiFiSnapshot

/**
 * Only the location and connectivity type must always be supplied; the mobile and Wi-Fi snapshots
 * default to null and the standby bucket defaults to UNKNOWN.
 */
data class CoverageSample(
    override val type: MeasurementType = MeasurementType.COVERAGE,
    override val modelVersion: Int = 20260521,
    override val sdkVersion: Int = 20260521,
    override val time: TrueTime,
    override val instanceId: String,
    override val standbyBucket: StandbyBucket = StandbyBucket.UNKNOWN,
    override val grantedPermissions: List<String>,
    override val appPackageName: String?,
    override val panelId: String? = "timber",
    override val isScreenInteractive: Boolean?,
    val locationSnapshot: LocationSnapshot,
    val mobileSnapshot: MobileSnapshot? = null,
    val wiFiSnapshot: WiFiSnapshot? = null,
    val connectivityType: ConnectivityType,
) : SampleBase()
