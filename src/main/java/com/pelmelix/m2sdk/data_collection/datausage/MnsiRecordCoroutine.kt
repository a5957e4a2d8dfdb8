package com.pelmelix.m2sdk.data_collection.datausage

import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.logger.M2SDKLogger

/**
 * Reacts to a new mnsi record and creates a new snapshot with it
 */
class MnsiRecordCoroutine(
    private val manager: DataUsageManager,
    private val mnsi: MNSI
) {
    fun run() {
        M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
            .d("DATA_USAGE_MANAGER", "onNewMNSI New MNSI Record ${mnsi.id}")
        val snapshot = manager.createMobileSnapshot(mnsi.id)
        // A failed read drops the mobile start, so the next MNSI opens a fresh window instead of
        // spanning the gap.
        if (snapshot == null) {
            manager.clearMobileWindow()
            return
        }
        // Closes the range since the previous MNSI and makes this snapshot the new start.
        manager.processNextDataRange(snapshot)
    }
}
