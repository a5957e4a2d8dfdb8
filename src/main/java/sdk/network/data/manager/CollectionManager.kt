/*
 * Holds the collector singletons passed to init and starts or stops them as a group. Its getters
 * read their current state. init must run before any other call, because the fields are lateinit;
 * stopAll checks for that and returns. The first startAll also creates a permission watcher, which
 * resets collectors through resetCollectors whenever a permission changes.
 */
package sdk.network.data.manager

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import sdk.data.model.ConnectivityInfo
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.wifi.WiFiSnapshot
import sdk.network.AppOpsPermissionWatcher
import sdk.network.Collector
import sdk.network.PermissionCollector
import sdk.network.StandbyMonitor
import sdk.network.SystemInfoCollector
import sdk.network.TrafficCollector
import sdk.network.VoiceCallCollector
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector
import sdk.network.repository.collectors.mobile.MobileCollector
import sdk.network.repository.collectors.wifi.WiFiCollector
import sdk.network.resetCollectors

/** Owns the collectors: starts and stops them and gives their current state. */
object CollectionManager {
    private lateinit var appContext: Context
    lateinit var systemInfoCollector: SystemInfoCollector
    lateinit var wiFiCollector: WiFiCollector
    internal lateinit var mobileCollector: MobileCollector
    lateinit var connectivityCollector: ConnectivityCollector
    lateinit var locationCollector: LocationCollector
    lateinit var trafficCollector: TrafficCollector
    internal lateinit var permissionCollector: PermissionCollector
    lateinit var usageCollector: StandbyMonitor
    lateinit var voiceCallCollector: VoiceCallCollector

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created once by startAll and kept across stopAll.
     */
    private var permissionWatcher: AppOpsPermissionWatcher? = null

    /** The collectors are singletons, so a repeated call sets the same values again. */
    internal fun init(
        context: Context,
        systemInfoCollector: SystemInfoCollector,
        wifiCollector: WiFiCollector,
        mobileCollector: MobileCollector,
        connectivityCollector: ConnectivityCollector,
        locationCollector: LocationCollector,
        trafficCollector: TrafficCollector,
        permissionCollector: PermissionCollector,
        usageCollector: StandbyMonitor,
        voiceCallCollector: VoiceCallCollector
    ): CollectionManager {
        // Keeps the application context, when there is one, instead of the given one.
        appContext = context.applicationContext ?: context
        this.systemInfoCollector = systemInfoCollector
        this.wiFiCollector = wifiCollector
        this.mobileCollector = mobileCollector
        this.connectivityCollector = connectivityCollector
        this.locationCollector = locationCollector
        this.trafficCollector = trafficCollector
        this.permissionCollector = permissionCollector
        this.usageCollector = usageCollector
        this.voiceCallCollector = voiceCallCollector
        return this
    }

    /** Connectivity first: the Wi-Fi collector joins it only once it is started. */
    private fun monitors(): List<Collector> = listOf(
        connectivityCollector, systemInfoCollector, locationCollector, wiFiCollector,
        mobileCollector, trafficCollector, voiceCallCollector
    )

    /** Starts every collector (each start is a no-op when it runs already) and the permission watcher. */
    suspend fun startAll() {
        // Follows the order of monitors(); a collector that throws is skipped, so the others still
        // start.
        for (monitor in monitors()) {
            try {
                monitor.collect()
            } catch (_: Exception) {
            }
        }
        if (permissionWatcher == null) {
            // Each permission change launches its reset on the IO scope, so the watcher's callback
            // does not wait for it.
            permissionWatcher = AppOpsPermissionWatcher(appContext).also { watcher ->
                watcher.watchPermissions { kind, granted -> scope.launch { resetCollectors(granted, kind) } }
            }
        }
    }

    fun stopAll() {
        // init sets all fields together, so checking one shows whether init ran.
        if (!this::connectivityCollector.isInitialized) return
        // Blocks the calling thread until every collector has finished onStop.
        runBlocking {
            for (monitor in monitors()) {
                try {
                    monitor.onStop()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Throws before init, since connectivityCollector is lateinit.
     */
    fun getConnectivityInfo(): ConnectivityInfo = connectivityCollector.currentConnectivityInfo

    fun collectWiFiInfo(): WiFiSnapshot? = wiFiCollector.wiFiSnapshot

    fun collectMobileSnapshot(): MobileSnapshot? = mobileCollector.getMobileSnapshot()
}
