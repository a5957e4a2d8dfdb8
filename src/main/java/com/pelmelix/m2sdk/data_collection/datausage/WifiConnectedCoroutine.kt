/*
 * Reacts to a newly connected WiFi record. It saves the record's id in preferences, snapshots the
 * WiFi counters under that id, hands the snapshot to the manager's range processing and then
 * starts the periodic refresh.
 */
package com.pelmelix.m2sdk.data_collection.datausage

import com.pelmelix.m2sdk.core.PreferenceKeys
import com.pelmelix.m2sdk.database.entities.WifiEntity
import com.pelmelix.m2sdk.logger.M2SDKLogger

class WifiConnectedCoroutine(
    private val manager: DataUsageManager,
    val wifiEntity: WifiEntity
) {
    fun run() {
        M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
            .d("DATA_USAGE_MANAGER", "onNewConnectedWifi New Wifi Record ${wifiEntity.id}")
        // remember the newly connected wifi record
        manager.sdkPreferences.put(PreferenceKeys.LAST_WIFI_CONNECTED_RECORD_ID, wifiEntity.id)
        // start pipeline

        val snapshot = manager.createWifiSnapshot(wifiEntity.id)
        // When the counters can't be read, the WiFi starting point is dropped and the interval is
        // not started here.
        if (snapshot == null) {
            manager.clearWifiWindow()
            return
        }
        manager.processNextDataRange(snapshot)
        // start interval
        manager.startInterval()
    }
}
