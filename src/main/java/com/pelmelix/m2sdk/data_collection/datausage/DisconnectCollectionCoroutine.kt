package com.pelmelix.m2sdk.data_collection.datausage

import com.pelmelix.m2sdk.logger.M2SDKLogger

/**
 * Resets the data so we don't get collection after disconnect
 * and ends the collection interval
 */
class DisconnectCollectionCoroutine(
    private val manager: DataUsageManager
) {
    fun run() {
        // We need to close the current usage window as disconnected
        M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
            .d("DATA_USAGE_MANAGER", "onConnectionChange DISCONNECTED Stop Collection")
        // The final reading must be taken before the window is cleared. updateWifiWindow returns
        // at once when the window is null.
        this.manager.updateWifiWindow()
        this.manager.currentWifiWindow = null
        // Cancelling the interval stops further ticks, which would be no-ops anyway once the
        // window is null.
        this.manager.stopInterval()
    }
    
}
