/*
 * Builds a Wi-Fi picture on demand from the system WifiManager and publishes it as a WiFiSnapshot.
 * getInstance must run first, because the snapshot getter, collect and the helpers all rely on the
 * context, WifiManager and connectivity collector it stores. Each read of wiFiSnapshot checks
 * permissions and reads the scan list and connection info. It then matches the connected BSSID
 * against the scan entries and fills in the standard, channel width and link speeds through the
 * private helpers. collect hooks a Wi-Fi listener into the connectivity collector. Router details
 * are reported only while lastBssid, a public field, still matches the connected BSSID.
 */
package sdk.network.repository.collectors.wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import sdk.data.enums.wifi.WiFiStandard
import sdk.data.model.wifi.NearbyAP
import sdk.data.model.wifi.RouterInfo
import sdk.data.model.wifi.WiFiSnapshot
import sdk.network.CollectionState
import sdk.network.Collector
import sdk.network.WiFiConnectivityListener
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.WiFiConfig
import sdk.network.repository.collectors.connectivity.ConnectivityCollector

object WiFiCollector : Collector() {

    /**
     * Public and lateinit; getInstance also treats whether it is set as its "already initialised"
     * flag.
     */
    lateinit var appContext: Context
    private lateinit var wifiManager: WifiManager
    private lateinit var connectivityCollector: ConnectivityCollector

    /**
     * Compared with the connected BSSID on each snapshot read; a mismatch drops currentRouterInfo
     * from the result.
     */
    @JvmField
    var lastBssid: String? = null
    @JvmField
    var currentRouterInfo: RouterInfo? = null
    @JvmField
    var discoveryJob: Job? = null

    /* singleton initialiser */
    fun getInstance(appContext: Context,connectivityCollector: ConnectivityCollector): WiFiCollector {
        // Only the first call stores its arguments, and every later call returns the same object
        // with the original collaborators.
        if (!this::appContext.isInitialized) {
            this.appContext = appContext
            this.connectivityCollector = connectivityCollector
            wifiManager = appContext.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        return this
    }

    /**
     * Details of the current Wi-Fi connection and nearby access points
     * (SSID, frequency, link speeds, etc.), or null without the needed
     * permissions or on failure. */
    public val wiFiSnapshot: WiFiSnapshot?
        get() {
            // Both coarse location and Wi-Fi state permissions are required, otherwise nothing is
            // read.
            if (!hasPermissions()) return null                  // fast-fail

            // Any exception from the system calls or from building the snapshot yields null
            // instead of a partial result.
            return try {
                /* ---------- system calls ---------- */
                val scans            = wifiManager.scanResults ?: emptyList()
                val currentWifiInfo  = wifiManager.connectionInfo
                val isConnected      = currentWifiInfo != null && currentWifiInfo.networkId != -1
                // The scan entry for the connected access point is matched on BSSID, ignoring
                // case. It is null when not connected or when that AP is missing from the scan
                // list, and it supplies the fallback SSID, channel width, security and standard.
                val activeScan       = currentWifiInfo
                    ?.bssid
                    ?.let { bssid -> scans.firstOrNull { it.BSSID.equals(bssid, true) } }

                /* ---------- scan recency ---------- */
                val latestScanAge = if (scans.isNotEmpty()) {
                    // ScanResult timestamps are microseconds since boot, so they are converted to
                    // the elapsedRealtime scale. For example, a newest timestamp of 9_000_000 µs
                    // becomes 9_000 ms, and at 12_000 ms that gives an age of 3_000 ms.
                    val newest = scans.maxOf { it.timestamp }   // μs
                    SystemClock.elapsedRealtime() - TimeUnit.MICROSECONDS.toMillis(newest)
                } else {
                    // With no scans the age is 900_001 ms, one millisecond past 15 minutes.
                    1L + TimeUnit.MINUTES.toMillis(15L)
                }

                /* ---------- build neighbour list only if enabled ---------- */
                val config = RemoteConfig.config?.wiFiConfig ?: WiFiConfig()
                // A missing remote config falls back to a default WiFiConfig. nearbyCount still
                // counts every scan even when the list is left empty.
                val neighbours = if (config.includeNearbyAps) {
                    scans.map { toNearbyAP(it,config.includeSecurity) }
                } else emptyList()

                /* ---------- assemble snapshot ---------- */
                WiFiSnapshot(
                    nearbyApsScanAgeMillis   = latestScanAge,
                    isConnected              = isConnected,
                    ssid                     = sanitizeSsid(currentWifiInfo?.ssid ?: activeScan?.let(::getRawSsid)),
                    bssid                    = currentWifiInfo?.bssid,
                    standard                 = getStandard(currentWifiInfo, activeScan),
                    signalDbm                = currentWifiInfo?.rssi,
                    frequency                = currentWifiInfo?.frequency,
                    channelWidth             = getChannelWidth(activeScan),
                    security                 = activeScan?.capabilities,
                    nearbyCount              = scans.size,
                    nearbyAps                = neighbours,
                    supplicantState          = currentWifiInfo.supplicantState,
                    linkSpeed = currentWifiInfo
                        .linkSpeed.takeIf { it != -1 },
                    linkSpeedRx = null,
                    linkSpeedTx = null,
                    linkSpeedRxMax = null,
                    linkSpeedTxMax = null,
                    manufacturer = null,
                    isMetered = connectivityCollector.currentConnectivityInfo.wifiInfo?.isMetered,
                    routerInfo = if(currentWifiInfo?.bssid == lastBssid) currentRouterInfo else null
                ).also { snap ->
                    /* detailed link speeds (API 30+) */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        // Fills the Rx/Tx fields after construction by mutating the snapshot,
                        // since the constructor sets them to null.
                        setDetailedLinkSpeed(snap, currentWifiInfo)
                }
            } catch (e: Exception) {
                null
            }
        }

    /* ---------- helpers ---------- */

    private fun hasPermissions(): Boolean {
        val loc = appContext.checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val wifi = appContext.checkSelfPermission(
            Manifest.permission.ACCESS_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED
        // Both permissions must be granted; either one missing makes the getter return null.
        return loc && wifi
    }

    override suspend fun collect(): CollectionState {
        // The connectivity collector keeps one listener per class, so repeated calls add none
        if(connectivityCollector.collectionState==CollectionState.STARTED){
            val connectivityListener = WiFiConnectivityListener()
            connectivityCollector.addListener(connectivityListener)
        }

        // Reported as started whether or not the connectivity collector was running, so no
        // listener is added if connectivity starts later.
        collectionState = CollectionState.STARTED
        return collectionState
    }

    /**
     * Leaves the listener registered and the collection state unchanged.
     */
    override suspend fun onStop() {

    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun setDetailedLinkSpeed(
        snapshot: WiFiSnapshot,
        connectionInfo: WifiInfo?
    ) {
        // Without connection info, the detailed speeds stay null; a value of -1 also becomes null.
        if(connectionInfo==null) return
        snapshot.linkSpeedRx =
            connectionInfo.rxLinkSpeedMbps.takeIf { it != -1 }
        snapshot.linkSpeedTx =
            connectionInfo.txLinkSpeedMbps.takeIf { it != -1 }
        snapshot.linkSpeedRxMax =
            connectionInfo.maxSupportedRxLinkSpeedMbps.takeIf { it != -1 }
        snapshot.linkSpeedTxMax =
            connectionInfo.maxSupportedTxLinkSpeedMbps.takeIf { it != -1 }
    }

/* ---------- conversion helpers ---------- */

    private fun toNearbyAP(s: ScanResult, includeSecurity: Boolean): NearbyAP =
        NearbyAP(
            ssid            = sanitizeSsid(getRawSsid(s)) ?: "",
            bssid           = s.BSSID,
            standard        = getStandardForScanResult(s),
            frequency       = s.frequency,
            channelWidth    = getChannelWidth(s),
            security        = if (includeSecurity) s.capabilities else null,
            signalDbm       = s.level,
            manufacturer    = null
        )


    /**
     * Converts the system width constants to MHz. 80+80 MHz is reported as 160, its total width,
     * and any other constant gives null.
     */
    private fun getChannelWidth(scanResult: ScanResult?): Int? {
        if(scanResult==null) return null
        return when (scanResult.channelWidth) {
            ScanResult.CHANNEL_WIDTH_20MHZ -> 20
            ScanResult.CHANNEL_WIDTH_40MHZ -> 40
            ScanResult.CHANNEL_WIDTH_80MHZ -> 80
            ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
            ScanResult.CHANNEL_WIDTH_320MHZ -> 320
            else -> null
        }
    }

    /**
     * From API 33 the SSID comes from wifiSsid, otherwise from the deprecated SSID field;
     * sanitizeSsid later strips surrounding quotes.
     */
    private fun getRawSsid(scanResult: ScanResult): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            scanResult.wifiSsid?.toString() else @Suppress("DEPRECATION") scanResult.SSID
    }

    /**
     * Prefers the standard from the connection on API 30+ when it is known, then the scan entry's
     * standard on API 30+. Parsing the capabilities string happens only below API 30, and UNKNOWN
     * is the last resort.
     */
    private fun getStandard(info: WifiInfo?, scanResult: ScanResult?): WiFiStandard {
        val sdk = Build.VERSION.SDK_INT

        if (sdk >= Build.VERSION_CODES.R && info != null) {
            val std = info.wifiStandard
            if (std != ScanResult.WIFI_STANDARD_UNKNOWN) return mapWifiStandard(std)
        }
        if (sdk >= Build.VERSION_CODES.R && scanResult != null) {
            return mapWifiStandard(scanResult.wifiStandard)
        }
        scanResult?.let { getStandardFromCapabilities(it.capabilities) }?.let { return it }
        return WiFiStandard.UNKNOWN
    }

    /**
     * Neighbours have no WifiInfo, so the API level alone picks between the scan result's standard
     * field and parsing its capabilities.
     */
    private fun getStandardForScanResult(scanResult: ScanResult): WiFiStandard {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mapWifiStandard(scanResult.wifiStandard)
        } else {
            getStandardFromCapabilities(scanResult.capabilities)
        }
    }

    /**
     * Standards older than 11n have no mapping here and come back as UNKNOWN.
     */
    private fun mapWifiStandard(standard: Int): WiFiStandard = when (standard) {
        ScanResult.WIFI_STANDARD_11N    -> WiFiStandard.WIFI_4
        ScanResult.WIFI_STANDARD_11AC   -> WiFiStandard.WIFI_5
        ScanResult.WIFI_STANDARD_11AX   -> WiFiStandard.WIFI_6
        ScanResult.WIFI_STANDARD_11BE   -> WiFiStandard.WIFI_7
        else -> WiFiStandard.UNKNOWN
    }

    /**
     * The order of checks matters because "VHT" and "EHT" both contain "HT". For example, "[VHT]"
     * would match the HT rule and read as Wi-Fi 4 if that rule came first.
     */
    private fun getStandardFromCapabilities(capabilities: String): WiFiStandard = when {
        capabilities.contains("EHT", true) -> WiFiStandard.WIFI_7
        capabilities.contains("HE", true)  -> WiFiStandard.WIFI_6
        capabilities.contains("VHT", true) -> WiFiStandard.WIFI_5
        capabilities.contains("HT", true)  -> WiFiStandard.WIFI_4
        else -> WiFiStandard.UNKNOWN
    }

    /**
     * The placeholder "<unknown ssid>" becomes null, and surrounding quotes are trimmed, so
     * "\"Home\"" becomes Home; toNearbyAP then turns null into an empty string.
     */
    private fun sanitizeSsid(ssid: String?): String? =
        ssid?.takeIf { it != "<unknown ssid>" }?.trim('"')

    @JvmField
    val TAG = "WiFiCollector"
}
