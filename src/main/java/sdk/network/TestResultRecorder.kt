package sdk.network

import sdk.data.CollectionStatsSample
import sdk.data.enums.MeasurementType
import sdk.data.model.stats.TestExecutionRecord
import sdk.data.model.stats.TestExecutionResult
import sdk.data.model.time.TrueTime

object TestResultRecorder : NetworkMonitor() {
    override suspend fun reset() {
    }

    override suspend fun onStop() {
    }

    /**
     * No data is gathered per cycle; records arrive only through recordTestResult.
     */
    override suspend fun collect(): CollectionState {
        return CollectionState.STARTED
    }

    /**
     * All five must be assigned before recordTestResult. An unset dbHelper throws to the caller;
     * the others only fail inside the flush, where the error is swallowed.
     */
    lateinit var dbHelper: CrowdDatabaseHelper
    lateinit var identityManager: IdentityManager
    lateinit var usageCollector: StandbyMonitor
    lateinit var permissionCollector: PermissionCollector
    lateinit var systemInfoCollector: SystemInfoCollector
    /**
     * Synchronized so concurrent calls cannot interleave their insert and flush.
     */
    @Synchronized
    fun recordTestResult(
        testType: MeasurementType,
        time: TrueTime,
        result: TestExecutionResult
    ) {
        val rec = TestExecutionRecord(time.timestamp, testType, result)
        dbHelper.insertStatsRecord(rec)
        flushCollectionStats(time)
    }

    fun flushCollectionStats(timestamp: TrueTime){
        val olderThan = timestamp
        val statsRecords : List<TestExecutionRecord> = dbHelper.loadStatsBefore(timestamp)
        if (statsRecords.isNotEmpty()) {
            try{
                val sysInfo = systemInfoCollector.collectGeneralInfo()
                val instanceID = identityManager.getInstanceId()
                val standby = usageCollector.getStandbyBucket()
                val states = permissionCollector.getGrantedPermissions()
                val pkgName = sysInfo.appPackageName


                val collection = CollectionStatsSample(
                    timestamp = olderThan,
                    instanceId = instanceID,
                    standbyBucket = standby,
                    grantedPermissions = states,
                    appPackageName = pkgName,
                    interactive = usageCollector.isDeviceInteractive(),
                    statsRecords = statsRecords
                )
                // Inserted before the delete, so a failure anywhere in this block leaves the
                // records stored for the next flush.
                dbHelper.insertMeasurement(
                    MeasurementType.COLLECTION_STATS,
                    collection
                )
                dbHelper.deleteStatsBefore(olderThan)
            }catch (_: Exception){

            }
        }
    }


}
