package sdk.network

import android.location.Location
import sdk.data.CoverageSample
import sdk.data.enums.MeasurementType
import sdk.data.model.location.LocationSnapshot
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.CoverageConfig
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.mobile.MobileCollector
import sdk.network.repository.collectors.wifi.WiFiCollector

/**
 * Stores a COVERAGE sample for a location snapshot once the configured time and distance have
 * passed since the last one.
 */
internal object CoverageCollector : LocationSnapshotListener {
    private lateinit var mobileCollector: MobileCollector
    private lateinit var wiFiCollector: WiFiCollector
    private lateinit var identityManager: IdentityManager
    private lateinit var dbHelper: CrowdDatabaseHelper
    private lateinit var usageCollector: StandbyMonitor
    private lateinit var permissionCollector: PermissionCollector
    private lateinit var systemInfoCollector: SystemInfoCollector
    private lateinit var connectivityCollector: ConnectivityCollector

    @Volatile
    private var lastStored: LocationSnapshot? = null

    fun init(
        mobileCollector: MobileCollector,
        wiFiCollector: WiFiCollector,
        identityManager: IdentityManager,
        dbHelper: CrowdDatabaseHelper,
        usageCollector: StandbyMonitor,
        permissionCollector: PermissionCollector,
        systemInfoCollector: SystemInfoCollector,
        connectivityCollector: ConnectivityCollector
    ): CoverageCollector {
        this.mobileCollector = mobileCollector
        this.wiFiCollector = wiFiCollector
        this.identityManager = identityManager
        this.dbHelper = dbHelper
        this.usageCollector = usageCollector
        this.permissionCollector = permissionCollector
        this.systemInfoCollector = systemInfoCollector
        this.connectivityCollector = connectivityCollector
        return this
    }

    override suspend fun onSnapshot(snapshot: LocationSnapshot) {
        val config = RemoteConfig.config?.coverageConfig ?: CoverageConfig()
        lastStored?.let { last ->
            val distance = FloatArray(1)
            Location.distanceBetween(last.lat, last.lng, snapshot.lat, snapshot.lng, distance)
            if (snapshot.time.timestamp - last.time.timestamp < config.coverageMinIntervalMs ||
                distance[0] < config.coverageMinDistanceMeters
            ) return
        }
        lastStored = snapshot
        val sample = CoverageSample(
            time = snapshot.time,
            instanceId = identityManager.instanceId,
            standbyBucket = usageCollector.standbyBucket,
            grantedPermissions = permissionCollector.getGrantedPermissions(),
            appPackageName = systemInfoCollector.collectGeneralInfo().appPackageName,
            isScreenInteractive = usageCollector.isDeviceInteractive(),
            locationSnapshot = snapshot,
            mobileSnapshot = try { mobileCollector.getMobileSnapshot() } catch (_: Exception) { null },
            wiFiSnapshot = wiFiCollector.wiFiSnapshot,
            connectivityType = connectivityCollector.currentConnectivityInfo.type
        )
        dbHelper.insertMeasurement(MeasurementType.COVERAGE, sample)
    }
}
