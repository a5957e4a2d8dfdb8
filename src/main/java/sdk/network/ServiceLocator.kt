/*
 * Wires the SDK's collectors, managers and engines together, building or looking up each
 * dependency from the Context at call time. Several factories nest: createSpeedTestEngine calls
 * createIdentityManager and createCollectionManager, and createCollectionManager calls
 * createIdentityManager again. Whether repeated getInstance and init calls return shared objects
 * is up to those types. createPrefs, createMeasurementUploader and createMultiLatencyTestEngine
 * construct a new object on every call.
 */
package sdk.network

import android.content.Context
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.speedtest.SpeedTestEngine
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector
import sdk.network.repository.collectors.mobile.MobileCollector
import sdk.network.repository.collectors.wifi.WiFiCollector

internal object ServiceLocator {

    /**
     * Returns a new ConfigPrefs on each call, so createIdentityManager and createTrueTimeCollector
     * each get their own.
     */
    fun createPrefs(context: Context): ConfigPrefs =
        ConfigPrefs(context)

    /**
     * The factories below pass the PermissionCollector object through also, which runs this init
     * with the context before the object is handed over.
     */
    fun initPermissionCollector(context: Context) {
        PermissionCollector.init(context)
    }

    fun createMeasurementUploader(context: Context): MeasurementUploader =
        MeasurementUploader(
            CrowdDatabaseHelper.getInstance(context),
            HiveApi
        )

    /**
     * Arguments are evaluated top to bottom. So the identity manager and the collection manager,
     * including the CoverageCollector setup, are built before SpeedTestEngine.getInstance runs.
     */
    fun createSpeedTestEngine(
        context: Context
    ): SpeedTestEngine =
        SpeedTestEngine.getInstance(
            identityManager = createIdentityManager(context),
            dbHelper = CrowdDatabaseHelper.getInstance(context),
            collectionManager = createCollectionManager(context),
            hiveApi = HiveApi,
            usageCollector = StandbyMonitor.init(context),
            permissionCollector = PermissionCollector.also { initPermissionCollector(context) },
            trueTimeCollector = createTrueTimeCollector(context),
            systemInfoCollector = SystemInfoCollector.initialize(context),
            locationCollector = LocationCollector.getInstance(context)
        )

    fun createIdentityManager(
        context: Context
    ): IdentityManager =
        IdentityManager.getInstance(
            prefs = createPrefs(context),
            systemInfoCollector = SystemInfoCollector.initialize(context),
            dbHelper = CrowdDatabaseHelper.getInstance(context),
            usageCollector = StandbyMonitor.init(context),
            permissionCollector = PermissionCollector.also { initPermissionCollector(context) },
            trueTimeCollector = createTrueTimeCollector(context)
        )

    /**
     * Inside the locationCollector argument, CoverageCollector is initialised with its own
     * collector set and registered with the location collector. Both happen before
     * CollectionManager.init is called, and every call of this function repeats both steps.
     */
    fun createCollectionManager(
        context: Context
    ): CollectionManager =
        CollectionManager.init(
            context = context,
            systemInfoCollector = SystemInfoCollector.initialize(context),
            wifiCollector = WiFiCollector.getInstance(
                context,
                ConnectivityCollector.getInstance(context)
            ),
            mobileCollector = MobileCollector.getInstance(
                context,
                ConnectivityCollector.getInstance(context)
            ),
            connectivityCollector = ConnectivityCollector.getInstance(context),
            locationCollector = LocationCollector.getInstance(context).also { locationCollector ->
                CoverageCollector.init(
                    mobileCollector = MobileCollector.getInstance(
                        context,
                        ConnectivityCollector.getInstance(context)
                    ),
                    wiFiCollector = WiFiCollector.getInstance(
                        context,
                        ConnectivityCollector.getInstance(context)
                    ),
                    identityManager = createIdentityManager(context),
                    dbHelper = CrowdDatabaseHelper.getInstance(context),
                    usageCollector = StandbyMonitor.init(context),
                    permissionCollector = PermissionCollector.also { initPermissionCollector(context) },
                    systemInfoCollector = SystemInfoCollector.initialize(context),
                    connectivityCollector = ConnectivityCollector.getInstance(context)
                )
                // Registration comes after init, so CoverageCollector already holds its collectors
                // when it is handed to register.
                locationCollector.register(CoverageCollector)
            },
            trafficCollector = TrafficCollector.init(context),
            permissionCollector = PermissionCollector.also { initPermissionCollector(context) },
            usageCollector = StandbyMonitor.init(context),
            voiceCallCollector = VoiceCallCollector.init(context)
        )


    /**
     * TrueTimeProvider is a single object. Each call replaces its prefs with a fresh ConfigPrefs
     * and returns that same object, so every caller, DeviceLocationCollector included, shares it.
     */
    fun createTrueTimeCollector(
        context: Context,
    ): TrueTimeProvider =
        TrueTimeProvider.also { provider ->
            provider.prefs = createPrefs(context)
        }


    fun createMultiLatencyTestEngine(): MultiLatencyTestEngine =
        MultiLatencyTestEngine()

}
