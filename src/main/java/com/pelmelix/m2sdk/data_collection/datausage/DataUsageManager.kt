package com.pelmelix.m2sdk.data_collection.datausage

import android.content.Context
import com.pelmelix.m2sdk.business.events.ConnectivityListener2
import com.pelmelix.m2sdk.business.events.UsageEventListener
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.business.repositories.MNSIRepository
import com.pelmelix.m2sdk.business.repositories.WifiRepository
import com.pelmelix.m2sdk.coroutines.CoroutineDispatchers
import com.pelmelix.m2sdk.core.SdkPreferences
import com.pelmelix.m2sdk.database.entities.WifiEntity
import com.pelmelix.m2sdk.logger.M2SDKLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages collecting data usage data from multiple sources and processing it for collection
 **/
class DataUsageManager(
    context: Context,
    private val wifiRepository: WifiRepository,
    private val mnsiRepository: MNSIRepository,
    val sdkPreferences: SdkPreferences
): ConnectivityListener2, UsageEventListener {
    val logger = M2SDKLogger.getLogger("DATA_USAGE_MANAGER")

    val counters = UsageCounters()
    /**
     * Each window holds the start snapshot of an open range. Null means no range is open, and the
     * next valid snapshot becomes the start.
     */
    var currentWifiWindow: WifiSnapshot? = null
    var currentMobileWindow: MobileSnapshot? = null

    /**
     * Only WiFi is polled on a timer. Mobile readings come only from MNSI events.
     */
    var intervalJob: Job? = null

    // Time between wifi usage collections while connected
    val intervalMs: Long = 10_000L

    private fun refreshWifiWindow() {
        this.updateWifiWindow()
    }

    /** clear WiFi starting point */
    fun clearWifiWindow() {
        currentWifiWindow = null
    }

    /** clear mobile starting point */
    fun clearMobileWindow() {
        currentMobileWindow = null
    }

    fun startInterval() {
        // Repeated WiFi connects keep the running loop instead of stacking a second one.
        if (intervalJob?.isActive == true) return
        // Drops a finished or cancelled job reference before launching a new one.
        stopInterval()

        M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
            .d("DATA_USAGE_MANAGER_INTERVAL", "startInterval ${System.currentTimeMillis()} window=$intervalMs")
        intervalJob = CoroutineDispatchers.scope().launch {
            while (isActive) {
                // Delay comes first, so the first tick is 10 seconds after start. Cancellation
                // during the delay ends the loop.
                delay(intervalMs)
                M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
                    .d("DATA_USAGE_MANAGER_INTERVAL", "nextInterval ${System.currentTimeMillis()} window=$intervalMs")
                refreshWifiWindow()
            }
        }
    }

    fun stopInterval() {
        M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
            .d("DATA_USAGE_MANAGER_INTERVAL", "stopInterval ${System.currentTimeMillis()}")
        intervalJob?.cancel()
        intervalJob = null
    }


    /** Get latest counters for the window */
    fun updateWifiWindow() {
        // With no open window a tick does nothing, so ticks after a disconnect are harmless.
        if (currentWifiWindow == null) return

        // create new snapshot
        val nextSnap = counters.wifiTx()?.let { txCount ->
            counters.wifiRx()?.let { rxCount ->
                WifiSnapshot(
                    recordId = currentWifiWindow!!.recordId,
                    timestamp = System.currentTimeMillis(),
                    rx = rxCount,
                    tx = txCount,
                )
            }
        }
        // If either counter is unreadable, the start is dropped and no range is reported.
        if (nextSnap == null) {
            currentWifiWindow = null
            return
        }

        // Null when either point has a non-positive timestamp or negative counter. The window is
        // then left unchanged.
        val range = createRange(currentWifiWindow!!, nextSnap)
        if (range != null) {
            M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
                .d("DATA_USAGE_MANAGER_INTERVAL", "updateCurrentWindowWifiDataRange Updated $range")
            // On success the start is not advanced. Each tick therefore reports the total since
            // the window began, not the change since the last tick.
            if(range.isValid()) {
                // report and end
                this.updateUsageRecord(range)

            } else {
                logger.d("DATA_USAGE_MANAGER", "updateCurrentWindowWifiDataRange resetting start:\n${range.describe()}")
                // A range that is negative or over the cap restarts the window from the latest
                // reading, provided that reading is itself usable.
                if(isValidPoint(nextSnap)) {
                    // if it's valid make it the new starting point
                    currentWifiWindow = nextSnap
                    return
                } else {
                    currentWifiWindow = null
                }
            }
        }
    }

    /** Given a range it will ensure it's valid and report it to the correct repository */
    fun updateUsageRecord(range: UsageRange) {
        // Checked here as well because processNextDataRange passes ranges whether or not they are
        // valid.
        if(range.isValid()) {
            // check type
            if (range is WifiUsageRange) {
                // Repository writes are launched asynchronously, so this returns before they
                // finish.
                CoroutineDispatchers.launchWifi {
                    wifiRepository.updatePrevRecordDataUsage(range)
                }
            } else if (range is MobileUsageRange) {
                CoroutineDispatchers.launchMobile {
                    mnsiRepository.updateMobileSignalRxTx(range)
                }
            }
        } else {
            logger.d("DATA_USAGE_MANAGER", "updateDataUsageToRecord invalid Range:\n${range.describe()}")
        }
    }

    /**
     * When given a starting point,
     *   We ensure it's an acceptable data point or ignore it
     * As we receive next points
     *   We try to get our next valid point
     */
    fun processNextDataRange(nextSnapshot: UsageSnapshot) {
        val isWifi = nextSnapshot is WifiSnapshot
        // WiFi and mobile windows are tracked independently. A snapshot only ever ranges against a
        // start of its own type.
        val current = if (isWifi) currentWifiWindow else currentMobileWindow
        // without a starting point the next snapshot becomes the start
        if (current == null) {
            M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
                .d("DATA_USAGE_MANAGER", "processNextDataRange Initial $current")
            // An unusable first point leaves the window null, so the next snapshot is tried as the
            // start.
            if(isValidPoint(nextSnapshot)) {
                if (isWifi) {
                    currentWifiWindow = nextSnapshot as WifiSnapshot
                } else if(nextSnapshot is MobileSnapshot) {
                    currentMobileWindow = nextSnapshot
                }
                M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
                    .d("DATA_USAGE_MANAGER", "processNextDataRange Initial ${nextSnapshot::class.simpleName} Rx=${0} Tx=${0} ")
                if (isWifi) {
                    // A zero-length range has totals of 0 and a duration of 0 counted as 1 second.
                    // It is valid whenever the record id is not negative, so the new record is
                    // written with zero usage.
                    val ignoreRange = WifiUsageRange(nextSnapshot.recordId, nextSnapshot, nextSnapshot)
                    this.updateUsageRecord(ignoreRange)
                } else {
                    val ignoreRange = MobileUsageRange(nextSnapshot.recordId, nextSnapshot, nextSnapshot)
                    this.updateUsageRecord(ignoreRange)
                }
            }
            return
        }
        M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
            .d("DATA_USAGE_MANAGER", "processNextDataRange Next $nextSnapshot")

        // Null when the types differ or either point is unusable. The window is then kept and only
        // the record id is carried over.
        val finalRange = createRange(current, nextSnapshot)
        // if we have 2 points we use our current original state and report a usageRecord
        if (finalRange != null) {
            M2SDKLogger.getLogger("DATA_USAGE_MANAGER")
                .d("DATA_USAGE_MANAGER", "processNextDataRange Final $finalRange")
            // updateUsageRecord discards an invalid range itself. Here it is only logged.
            this.updateUsageRecord(finalRange)
            if(!finalRange.isValid()) {
                logger.d("DATA_USAGE_MANAGER", "processNextDataRange resetting start:\n${finalRange.describe()}")
            }
            // Unlike updateWifiWindow, the start always moves to a usable new point, valid range
            // or not. Each range therefore covers only the span between consecutive readings.
            if(isValidPoint(nextSnapshot)) {
                if (isWifi) {
                    currentWifiWindow = nextSnapshot as WifiSnapshot
                } else if(nextSnapshot is MobileSnapshot) {
                    currentMobileWindow = nextSnapshot
                }
            }
            else {
                if (isWifi) {
                    currentWifiWindow = null
                } else {
                    currentMobileWindow = null
                }
            }
        }
        // carry the latest record id over to the previous starting point
        current.updateRecordId(nextSnapshot.recordId)
    }


    companion object {
        /** Given 2 points we can determine if a usage range is possible */
        fun canMakeRange(a: UsageSnapshot, b: UsageSnapshot): Boolean {
            // both points must be of the same type
            if (a::class != b::class) {
                // Classes are compared exactly, so WiFi and mobile points never pair.
                M2SDKLogger.getLogger("DATA_USAGE_MANAGER").d("DATA_USAGE_MANAGER",
                    "isDataRangePossible types did not match cannot make range start=${a::class.simpleName} end=${b::class.simpleName}")
                return false
            }
            if(isValidPoint(a) && isValidPoint(b)) {
                return true
            } else {
                M2SDKLogger.getLogger("DATA_USAGE_MANAGER").d("DATA_USAGE_MANAGER",
                    "isDataRangePossible a point is invalid did not make range start=$a end=$b")
            }
            return false
        }

        fun createRange(start: UsageSnapshot, end: UsageSnapshot): UsageRange? {
            if (!canMakeRange(start, end)) return null
            // canMakeRange guarantees end has the same class as start.
            if (start is WifiSnapshot) {
                // createWifiDataRange
                // The range takes the start's record id, so usage is charged to the record active
                // when the window opened.
                return WifiUsageRange(
                    recordId = start.recordId,
                    start = start,
                    end = end
                )
            } else {
                // createMobileDataRange
                return MobileUsageRange(
                    recordId = start.recordId,
                    start = start,
                    end = end
                )
            }
        }

        /** Determine whether it's okay to start from a point or ignore*/
        fun isValidPoint(snapshot: UsageSnapshot): Boolean {
            // A zero or negative timestamp marks a reading that cannot start or end a range.
            if(snapshot.timestamp <= 0) {
                return false
            }

            // Zero counters are accepted. Only negative values are rejected.
            return !(snapshot.rx < 0 || snapshot.tx < 0)
        }



    }

    override fun onNewConnectedWifi(wifiEntity: WifiEntity) {
        // Runs synchronously on the caller's thread. Only the repository writes are launched
        // elsewhere.
        WifiConnectedCoroutine(this, wifiEntity).run()
    }

    override fun onNewDisconnected() {
        DisconnectCollectionCoroutine(this).run()
    }

    /**
     * Mobile snapshots are driven only by onNewMNSI, so activation needs no action.
     */
    override fun onNewMobileActive() {
    }

    override fun onNewMNSI(mnsi: MNSI) {
        MnsiRecordCoroutine(this, mnsi).run()
    }

    /** clears mobile usage */
    override fun onMobileInactive() {
        // The next MNSI starts a fresh window instead of ranging across the inactive gap.
        currentMobileWindow = null
    }

    /** clear WiFi usage */
    override fun onWifiInactive() {
        currentWifiWindow = null
    }

    /** Creates a usage snapshot using the current counters */
    fun createWifiSnapshot(recordId: Int): WifiSnapshot? {
        // ensure we get records
        return counters.wifiTx()?.let { txCount  ->
            counters.wifiRx()?.let { rxCount ->
                WifiSnapshot(
                    recordId = recordId,
                    timestamp =  System.currentTimeMillis(),
                    rx = rxCount,
                    tx = txCount,
                )
            }
        }
    }

    /**
     * Null when either counter is unavailable. The timestamp is wall-clock time, so a clock change
     * can put end before start, which isValid rejects.
     */
    fun createMobileSnapshot(recordId: Int): MobileSnapshot? {
        // ensure we get records
        return counters.mobileTx()?.let { txCount  ->
            counters.mobileRx()?.let { rxCount ->
                MobileSnapshot(
                    recordId = recordId,
                    timestamp =  System.currentTimeMillis(),
                    rx = rxCount,
                    tx = txCount,
                )
            }
        }
    }

}
