/*
 * Stores each test execution result and then bundles all pending results into one collection-stats
 * measurement. recordTestResult writes a record through dbHelper, then flushCollectionStats reads
 * the stored records before the given time. It combines them with the instance id, standby bucket,
 * granted permissions, package name and screen state, inserts them as a COLLECTION_STATS
 * measurement and deletes the bundled records. init must set every dependency before either call,
 * and the Collector lifecycle methods do nothing.
 */
package sdk.network

import sdk.data.CollectionStatsSample
import sdk.data.enums.MeasurementType
import sdk.data.model.stats.TestExecutionRecord
import sdk.data.model.stats.TestExecutionResult
import sdk.data.model.time.TrueTime

object TestResultRecorder : Collector() {
    override suspend fun reset() {
    }

    override suspend fun onStop() {
    }

    override suspend fun collect(): CollectionState {
        return CollectionState.STARTED
    }

    lateinit var dbHelper: CrowdDatabaseHelper
    internal lateinit var identityManager: IdentityManager
    lateinit var usageCollector: StandbyMonitor
    internal lateinit var permissionCollector: PermissionCollector
    lateinit var systemInfoCollector: SystemInfoCollector

    /** Assigns the five fields above; called before any test runs. */
    internal fun init(
        dbHelper: CrowdDatabaseHelper,
        identityManager: IdentityManager,
        usageCollector: StandbyMonitor,
        permissionCollector: PermissionCollector,
        systemInfoCollector: SystemInfoCollector
    ): TestResultRecorder {
        this.dbHelper = dbHelper
        this.identityManager = identityManager
        this.usageCollector = usageCollector
        this.permissionCollector = permissionCollector
        this.systemInfoCollector = systemInfoCollector
        return this
    }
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
        val statsRecords : List<TestExecutionRecord> = dbHelper.getStatsBefore(timestamp)
        // With no records, nothing is collected, written or deleted.
        if (statsRecords.isNotEmpty()) {
            // Any exception in this block is swallowed; if it happens before the delete, the
            // records stay stored for a later flush.
            try{
                // Only the general info is gathered here, for its package name.
                val sysInfo = systemInfoCollector.collectGeneralInfo()
                val instanceID = identityManager.instanceId
                val standby = usageCollector.standbyBucket
                val permissions = permissionCollector.getGrantedPermissions()
                val pkgName = sysInfo.appPackageName


                val collection = CollectionStatsSample(
                    time = timestamp,
                    instanceId = instanceID,
                    standbyBucket = standby,
                    grantedPermissions = permissions,
                    appPackageName = pkgName,
                    isScreenInteractive = usageCollector.isDeviceInteractive(),
                    executionRecords = statsRecords
                )
                dbHelper.insertMeasurement(
                    MeasurementType.COLLECTION_STATS,
                    collection
                )
                // The delete runs only after the insert succeeds, so records are removed only once
                // they are stored in a measurement.
                dbHelper.deleteStatsBefore(timestamp)
            }catch (_: Exception){

            }
        }
    }


}
