/*
 * Listens for Wi-Fi scan completion and saves the results it yields. On API 30+ the event arrives
 * through a ScanResultsCallback, and below that through a SCAN_RESULTS_AVAILABLE broadcast. Each
 * event reads the current connection status and then, in a background coroutine, fetches scan
 * results, stores them through wifiCollectionManager and saves the returned record.
 * registerScanCallback and unregisterScanCallback pick their mechanism by the same SDK check, so
 * each unregister undoes the matching register. Without fine location permission the fetch yields
 * nothing and no record is saved.
 */
package com.pelmelix.m2sdk.data_collection.wifi.scanresults

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.pelmelix.m2sdk.coroutines.CoroutineDispatchers
import com.pelmelix.m2sdk.data_collection.wifi.WifiCollectionManager
import com.pelmelix.m2sdk.logger.M2SDKLogger
import com.pelmelix.m2sdk.utils.ConnectionStatus
import com.pelmelix.m2sdk.utils.LocationChecker
import com.pelmelix.m2sdk.utils.WifiScanMapper
import java.util.concurrent.Executors

internal class ScanResultsManager(
    private val context: Context,
    val wifiCollectionManager: WifiCollectionManager
) {
    val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Scan results callback used on API 30 and above
    private val scanCallback: WifiManager.ScanResultsCallback by lazy {
        object : WifiManager.ScanResultsCallback() {
            override fun onScanResultsAvailable() {
                // The connection status is read on the callback's executor thread at event time,
                // before the background coroutine starts.
                notifyConnectionStatus(WifiScanMapper.toConnectionStatus(connectivityManager))
            }
        }
    }

    /**
     * On API 30+ the callback is delivered on a newly created single-thread executor; on older
     * versions the broadcast receiver is registered on the context.
     */
    fun registerScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiManager.registerScanResultsCallback(
                Executors.newSingleThreadExecutor(),
                scanCallback,
            )
        } else {
            val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            context.registerReceiver(scanReceiver, intentFilter)
        }
    }

    fun unregisterScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The same lazily created scanCallback instance is passed, so it matches the one
            // registered.
            wifiManager.unregisterScanResultsCallback(scanCallback)
        } else {
            context.unregisterReceiver(scanReceiver)
        }
    }

    /**
     * Returns the manager's scanResults only while ACCESS_FINE_LOCATION is granted; otherwise it
     * returns an empty list, which notifyConnectionStatus treats as nothing to save.
     */
    fun WifiManager.fetchScanResults(): List<ScanResult> {
        return if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            scanResults
        } else {
            emptyList()
        }
    }

    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to false, so a broadcast without it is logged as a failure
            // and saves nothing.
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            if (success) {
                M2SDKLogger.getLogger("WIFI").d(
                    "SCANRESULT_LISTENER",
                    "BROADCASTRECEIVER LISTENER timestamp=${System.currentTimeMillis()} ",

                    )
                notifyConnectionStatus(WifiScanMapper.toConnectionStatus(connectivityManager))
            } else {
                M2SDKLogger.getLogger("WIFI").d("SCANRESULT_LISTENER", "Broadcast Scan failed")
            }
        }
    }

    fun notifyConnectionStatus(connectedStatus: ConnectionStatus) {
        CoroutineDispatchers.launchInBackground {
            val scanResults = wifiManager.fetchScanResults()

            // An empty list, from no visible networks or a missing permission, ends the coroutine
            // before anything is logged or saved.
            if (scanResults.isEmpty()) return@launchInBackground

            M2SDKLogger.getLogger("WIFI").d(
                "SCANRESULT_LISTENER",
                "LISTENER timestamp=${System.currentTimeMillis()} $scanResults",

                )
            // The record may be null, as the safe calls show, and is passed to saveWifiRecord
            // unchanged.
            val wifiRecord =
                wifiCollectionManager.saveScanResults(connectedStatus, scanResults)
            M2SDKLogger.getLogger("WIFI").d(
                "SCANRESULT_LISTENER",
                "Add Wifi id=${wifiRecord?.id} bssid=${wifiRecord?.bssid} isLocation=${wifiRecord?.let { LocationChecker.isLocation(it) }}",
            )
            val scanResultState =
                wifiCollectionManager.saveWifiRecord(wifiRecord)
            M2SDKLogger.getLogger("WIFI").d("SCANRESULT_LISTENER", "SCAN RESULT SAVE RECORD ${scanResultState?.id}")
            M2SDKLogger.getLogger("WIFI").d("WIFI_UPDATE", "SCAN RESULT SAVE RECORD ${scanResultState?.id}")
        }
    }

}
