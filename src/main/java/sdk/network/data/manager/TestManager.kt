/*
 * Decides whether background speed tests and multi-latency tests may run, runs them, and records
 * an outcome for each skip, failure or success through the result recorder. Each public entry
 * point checks VPN state, remote configuration and connectivity, then calls the shared gate
 * checkPreExecutionConstraints, which covers trusted time, the run interval, location quality and
 * screen state. Speed tests must also pass the 30-day quota gate in shouldExecuteBasedOnQuota.
 * State that spans runs lives in ConfigPrefs, with mobile and Wi-Fi speed-test counters, window
 * starts and first-start times kept apart. Successful speed tests advance their counters, while
 * multi-latency results are first stored in the database with a snapshot of device state.
 */
package sdk.network.data.manager

import android.content.Context
import sdk.data.MultiLatencyTestSample
import sdk.data.enums.MeasurementType
import sdk.data.enums.TestOrigin
import sdk.data.enums.Trusted
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.data.model.network.NetworkInfo
import sdk.data.model.stats.TestExecutionResult
import sdk.data.model.test.MultiLatencyTestResult
import sdk.data.model.test.ThroughputStatus
import sdk.data.model.time.TrueTime
import sdk.network.CrowdDatabaseHelper
import sdk.network.MultiLatencyTestEngine
import sdk.network.IdentityManager
import sdk.network.IpMasker
import sdk.network.ConfigPrefs
import sdk.network.NetworkInfoFetcher
import sdk.network.PermissionCollector
import sdk.network.PreferenceUtils
import sdk.network.RampedQuota
import sdk.network.ServiceLocator
import sdk.network.StandbyMonitor
import sdk.network.SystemInfoCollector
import sdk.network.TestResultRecorder
import sdk.network.VpnDetector
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.PrivacyConfig
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.repository.collectors.location.LocationCollector

/**
 * The collaborators are injected once. Every check and result goes through them, and run history
 * is read from and written to p3SharedPrefs.
 */
internal class TestManager(
    private val appContext: Context,
    private val p3SharedPrefs: ConfigPrefs,
    private val collectionManager: CollectionManager,
    private val identityManager: IdentityManager,
    private val dbHelper: CrowdDatabaseHelper,
    private val usageCollector: StandbyMonitor,
    private val permissionCollector: PermissionCollector,
    private val systemInfoCollector: SystemInfoCollector,
    private val statsCollector: TestResultRecorder
) {
    private val TAG = "TestManager"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val ONE_DAY_MS = 24L * 60 * 60 * 1000
    /**
     * 30 × 86,400,000 = 2,592,000,000 ms. This is the length of a quota window and the tolerance
     * used by updateFirstRun.
     */
    private val THIRTY_DAYS_MS = 30L * ONE_DAY_MS

    /**
     * Shared pre-execution checks for measurement tests
     * (Background Speedtest and Multi-Latency Test).
     */
    private fun checkPreExecutionConstraints(
        testType: MeasurementType,
        trueTime: TrueTime,
        lastRunTimeMillis: Long,
        executionIntervalMinutes: Int? = null,
        measurementType : MeasurementType,
        isScreenInteractive : Boolean?
    ): Boolean {
        // The trusted-time timestamp is the clock for the interval comparison below.
        val currentTimeMillis = trueTime.timestamp

        // Runs first, so an untrusted clock never feeds the interval comparison, and the skip is
        // recorded as untrusted rather than as some later reason.
        if (trueTime.trusted == Trusted.NOT_TRUSTED) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NOT_TRUSTED)

            return false
        }

        // Speed tests bypass the interval gate. performBackgroundSpeedTest passes no interval, so
        // the null default would otherwise skip every speed test as not enabled.
        if (measurementType != MeasurementType.SPEED_TEST) {
            if (executionIntervalMinutes == null || executionIntervalMinutes == 0) {
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NOT_ENABLED)
                return false
            }

            // Example: last run at 1,000,000 ms with a 15-minute interval gives 1,000,000 +
            // 900,000 = 1,900,000. A call at 1,800,000 is skipped, and one at 1,900,000 runs.
            val nextAllowedRunMillis = lastRunTimeMillis + (executionIntervalMinutes * 60 * 1000L)
            if (currentTimeMillis < nextAllowedRunMillis) {
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_INTERVAL)
                return false
            }

        }

        //Compute Age Criteria
        val locationSnapshot = collectionManager.locationCollector.locationSnapshot
        // Without any location snapshot, age and accuracy cannot be judged, so the run is skipped.
        if (locationSnapshot == null) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NO_LOCATION)
            return false
        }

        val locationAgeMillis = locationSnapshot.ageMillis
        val isLocationMocked = locationSnapshot.isMock
        val locationAccuracy = locationSnapshot.accuracy

        // Only an explicit true blocks. A null mock flag is treated as not mocked.
        if (isLocationMocked == true) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_MOCK_LOCATION)
            return false
        }

        // Remote location limits take precedence. Each missing value falls back separately to the
        // LocationCollector constant.
        val locationConfig = RemoteConfig.config?.locationConfig
        val maxAgeMillis = locationConfig?.maxLocationAgeMs ?: LocationCollector.MAX_LOCATION_AGE_MS
        val maxAccuracy = locationConfig?.maxAccuracyMeters ?: LocationCollector.MAX_LOCATION_ACCURACY_M

        // Strictly greater: a location exactly at the maximum age still passes.
        if (locationAgeMillis > maxAgeMillis) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_LOCATION_MAX_AGE)
            return false
        }

        // A missing accuracy value is treated as insufficient accuracy
        if (locationAccuracy == null || locationAccuracy > maxAccuracy) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_LOCATION_MAX_ACCURACY)
            return false
        }

        // -------- Screen Interactivity Check --------

        if (isScreenInteractive == false) {
            // A null screen state skips this whole block. With the screen off, speed tests are
            // always skipped, but multi-latency tests may still run if mobile data is fresh
            // enough.
            if(measurementType == MeasurementType.SPEED_TEST){
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_SCREEN_OFF)
                return false
            }else if(measurementType == MeasurementType.MULTI_LATENCY_TEST){

                val mobileSnap = collectionManager.mobileCollector.getMobileSnapshot()
                // A missing age becomes Long.MAX_VALUE, so unknown freshness counts as older than
                // any non-negative limit.
                val mobileAgeMillis = mobileSnap.ageMillis ?: Long.MAX_VALUE

                // The default is 10 × 60 × 1000 = 600,000 ms.
                val maxMobileAge = RemoteConfig.config?.sharedConfig?.maxScreenOffAge ?: 10L * 60 * 1000

                // Skip when the mobile info is older than the allowed maximum
                if (maxMobileAge in 0L until mobileAgeMillis) {
                    statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_SCREEN_OFF)
                    return false
                }
            }
        }

        // Reached only when every applicable gate passed, and in that case nothing is recorded
        // here.
        return true
    }

    /**
     * Simple logger that just records the result to the persistent collector.
     */
    private fun logExecution(testType: MeasurementType, trueTime: TrueTime, result: TestExecutionResult) {
        // Used only by the speed test's exception handler, and it records exactly what a direct
        // recordTestResult call would.
        statsCollector.recordTestResult(testType, trueTime, result)
    }

    /**
     * Persist Multi-latency measurements to local database.
     */
    private fun persistMultiLatencyTestResult(
        result: MultiLatencyTestResult,
        trueTime: TrueTime,
        ispNetworkInfo: NetworkInfo?,
        isScreenInteractive : Boolean?
    ): Boolean {
        // Any exception while gathering state, or an insert that stores nothing, drops this sample
        // and answers false.
        try {
            // Device and network state is captured at persist time, after the measurement, not
            // when the test started.
            val bucket = usageCollector.standbyBucket
            val instanceId = identityManager.instanceId
            val grantedPermissions = permissionCollector.getGrantedPermissions()
            val packageName = systemInfoCollector.collectGeneralInfo().appPackageName
            val mobileSnapshot = collectionManager.mobileCollector.getMobileSnapshot()
            val wifiSnapshot = collectionManager.wiFiCollector.wiFiSnapshot
            val connectivityType = collectionManager.connectivityCollector.currentConnectivityInfo.type
            val locationSnapshot = collectionManager.locationCollector.locationSnapshot

            val multiLatencyTestData = MultiLatencyTestSample(
                appPackageName = packageName,
                time = trueTime,
                instanceId = instanceId,
                standbyBucket = bucket,
                grantedPermissions = grantedPermissions,
                mobileSnapshot = mobileSnapshot,
                wifiSnapshot = wifiSnapshot,
                connectivityType = connectivityType,
                locationSnapshot = locationSnapshot,
                multiLatencyTest = result,
                isScreenInteractive = isScreenInteractive,
                ispNetworkInfo = ispNetworkInfo
            )

            // insertMeasurement signals a failed insert with -1, and that maps to false.
            return dbHelper.insertMeasurement(MeasurementType.MULTI_LATENCY_TEST, multiLatencyTestData) != -1L
        } catch (e: Exception) {
            // The exception is swallowed. The caller sees only false and records FAILED_EXECUTION.
            return false
        }
    }

    /**
     * Helper to manage the 30-day quota window.
     */
    private fun shouldExecuteBasedOnQuota(
        maxExecutionPerMonth: Int,
        currentCount: Int,
        monthStart: Long,
        setStart: (Long) -> Unit,
        setCount: (Int) -> Unit,
        trueTime: TrueTime,
        testType: MeasurementType,
        firstRun : Long
    ): Boolean {
        // The trusted timestamp marks both the window test and a newly opened window start.
        val now = trueTime.timestamp
        // A zero or negative monthly maximum means quota is not configured, so the run is skipped
        // as missing config.
        if (maxExecutionPerMonth <= 0) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NO_CONFIG)
            return false
        }

        // A zero monthStart means no window has been opened yet; a window older than 30 days has
        // expired. The count limits runs only inside an open window.
        val windowOpen = (monthStart != 0L) && (now - monthStart) < THIRTY_DAYS_MS
        // Once the monthly maximum is reached inside an open window, no further run is allowed
        // until the window expires.
        if (currentCount >= maxExecutionPerMonth && windowOpen) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_QUOTA)
            return false
        }

        // Without an open window the code falls through, opens a new window at now, resets the
        // count and allows the run.
        if (windowOpen) {
            // Below the monthly cap, RampedQuota decides from now, the monthly maximum and the
            // first-run time whether currentCount still permits a run. Only its hasQuota answer is
            // used.
            val quotaByInterval = RampedQuota(now, maxExecutionPerMonth, firstRun)
            val hasQuota = quotaByInterval.hasQuota(currentCount)

            if(hasQuota){
                return true
            }else{
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_QUOTA)

                return false
            }
        }

        // These calls write the window start and a zero count straight into preferences. The
        // caller therefore re-reads the count afterward instead of using its earlier copy.
        setStart(now)
        setCount(0)
        return true
    }

    private fun updateFirstRun(
        p3SharedPrefs: ConfigPrefs,
        isMobile: Boolean,
        trueTime: TrueTime
    ){
        if (isMobile) {
            // The first-start value is set when it is unset (0) or when it lies more than 30 days
            // after now. Example: stored = now + 31 days gives stored − 30 days > now, so it is
            // rewritten. A stored value in the past is left alone.
            if (PreferenceUtils.getLong(p3SharedPrefs.prefs, "bg_speedtest_mobile_first_start", 0L) == 0L || PreferenceUtils.getLong(p3SharedPrefs.prefs, "bg_speedtest_mobile_first_start", 0L) - THIRTY_DAYS_MS > trueTime.timestamp) {
                PreferenceUtils.put(p3SharedPrefs.prefs, "bg_speedtest_mobile_first_start", trueTime.timestamp)
            }
        } else {
            // This is the same rule as the mobile branch, applied to the Wi-Fi first-start key.
            if (PreferenceUtils.getLong(p3SharedPrefs.prefs, "bg_speedtest_wifi_first_start", 0L) == 0L || PreferenceUtils.getLong(p3SharedPrefs.prefs, "bg_speedtest_wifi_first_start", 0L) - THIRTY_DAYS_MS > trueTime.timestamp) {
                PreferenceUtils.put(p3SharedPrefs.prefs, "bg_speedtest_wifi_first_start", trueTime.timestamp)
            }
        }
    }

    /**
     * Executes a background speed test (download/upload).
     */
    suspend fun performBackgroundSpeedTest(trueTime: TrueTime) {
        val testType = MeasurementType.SPEED_TEST
        val currentTimeMillis = trueTime.timestamp
        // A VPN is checked before anything else, so no connectivity or config lookup happens while
        // one is active.
        if (VpnDetector.isVpnActive(appContext)) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.VPN_ACTIVE)
            return
        }

        // Here a connectivity lookup failure aborts the run. The multi-latency test instead falls
        // back to NONE.
        val connInfo = try {
            collectionManager.getConnectivityInfo()
        } catch (e: Exception) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.FAILED_CONNECTIVITY)
            return
        }

        val isMobile = connInfo.type == ConnectivityType.MOBILE
        val isWifi = connInfo.type == ConnectivityType.WIFI

        // Only mobile and Wi-Fi connections are tested, and each has its own quota.
        if (!isMobile && !isWifi) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NO_WIFI_OR_MOBILE)
            return
        }

        val config = RemoteConfig.config?.speedTestBackgroundConfig
        // Without background speed-test config there is no quota or endpoint data, so the run
        // stops here.
        if (config == null) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NO_CONFIG)
            return
        }

        //Execute shared checks (trust, location, screen state)
        val isScreenInteractive = usageCollector.isDeviceInteractive()

        // The last-run time is passed but unused for speed tests, because the interval gate is
        // bypassed for SPEED_TEST.
        if (!checkPreExecutionConstraints(testType, trueTime, p3SharedPrefs.lastBackgroundSpeedTestTime, measurementType = testType, isScreenInteractive = isScreenInteractive)) {
            return
        }

        // Retrieve specific quota (Mobile or Wi-Fi)
        val maxExec: Int
        val count: Int
        val start: Long
        val setCount: (Int) -> Unit
        val setStart: (Long) -> Unit

        // The lambdas capture the per-network preference keys, so quota resets and count
        // increments land on the connection type seen before the test.
        if (isMobile) {
            maxExec = config.maximumExecutionPerMonthMobile
            count = p3SharedPrefs.bgSpeedTestCountMobile
            start = p3SharedPrefs.bgSpeedTestMonthStartMobile
            setCount = { PreferenceUtils.put(p3SharedPrefs.prefs, "bg_speed_test_count_mobile", it) }
            setStart = { PreferenceUtils.put(p3SharedPrefs.prefs, "bg_speed_test_month_start_mobile", it) }
        } else {
            maxExec = config.maximumExecutionPerMonthWiFi
            count = p3SharedPrefs.bgSpeedTestCountWifi
            start = p3SharedPrefs.bgSpeedTestMonthStartWifi
            setCount = { PreferenceUtils.put(p3SharedPrefs.prefs, "bg_speed_test_count_wifi", it) }
            setStart = { PreferenceUtils.put(p3SharedPrefs.prefs, "bg_speed_test_month_start_wifi", it) }
        }

        // The first-start time matching the network type feeds RampedQuota.
        if (!shouldExecuteBasedOnQuota(maxExec, count, start, setStart, setCount, trueTime, testType , if(isMobile) p3SharedPrefs.bgSpeedTestMobileFirstStart else p3SharedPrefs.bgSpeedTestWifiFirstStart)) {
            return
        }

        // Run Test
        var currentCount= if (isMobile) p3SharedPrefs.bgSpeedTestCountMobile else p3SharedPrefs.bgSpeedTestCountWifi
        val engine = ServiceLocator.createSpeedTestEngine(appContext)
        val testConfig = SpeedTestConfig(
            downloadUrl = config.downloadUrl,
            uploadUrl = config.uploadUrl,
            latencyHost = config.latencyHost,
            durationMs = config.durationMs,
            warmUpMs = config.warmUpMs,
            initialThreadCount = config.initialThreadCount,
            maxThreadCount = config.maxThreadCount,
            bufferSize = config.bufferSize,
            updateIntervalMs = config.updateIntervalMs,
            thresholdMediumBps = config.thresholdMediumBps,
            thresholdHighBps = config.thresholdHighBps
        )

        try {
            // A null result is recorded as a connectivity-type change, and no quota is consumed.
            val result = engine.runFullTest(testConfig, TestOrigin.BACKGROUND)
            if (result == null) {
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.FAILED_CONNECTIVITY_TYPE_CHANGED)

                return
            }

            // DNS failure is recorded separately from general failure, and neither updates
            // counters or timestamps.
            if (result.throughputStatus == ThroughputStatus.DNS_FAILED) {
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.FAILED_DNS)

                return
            }

            if (result.throughputStatus == ThroughputStatus.FAILED) {
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.FAILED_EXECUTION)

                return
            }

            // Success: Update Quota
            currentCount++
            setCount(currentCount)

            // Stores the start-time timestamp taken from trueTime, not the completion time.
            p3SharedPrefs.lastBackgroundSpeedTestTime = currentTimeMillis

            // First-start times are updated only after a success, on the same network branch as
            // the counter.
            updateFirstRun(p3SharedPrefs , isMobile , trueTime)

            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SUCCESS)

        } catch (e: Exception) {
            // Any exception from the engine or the success bookkeeping ends as FAILED_EXECUTION,
            // and the count may not have been written.
            logExecution(testType, trueTime, TestExecutionResult.FAILED_EXECUTION)
        }
    }

    /**
     * Executes a multi-latency test against the configured target hosts.
     */
    suspend fun performMultiLatencyTest(trueTime: TrueTime) {
        val testType = MeasurementType.MULTI_LATENCY_TEST
        val currentTimeMillis = trueTime.timestamp

        // As with speed tests, an active VPN stops the run before config or location is consulted.
        if (VpnDetector.isVpnActive(appContext)) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.VPN_ACTIVE)
            return
        }

        val config = RemoteConfig.config?.multiLatencyTestConfig

        // An empty host list is treated the same as missing config.
        if (config == null || config.targetHosts.isEmpty()) {
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SKIPPED_NO_CONFIG)
            return
        }

        //Execute shared checks
        val isScreenInteractive = usageCollector.isDeviceInteractive()

        // For this test type the configured interval is enforced against the stored last
        // multi-latency run time. A null or zero interval disables the test.
        if (!checkPreExecutionConstraints(
                testType = testType,
                trueTime = trueTime,
                lastRunTimeMillis = p3SharedPrefs.lastMultiLatencyTestTime,
                executionIntervalMinutes = config.executionIntervalMinutes,
                measurementType = testType ,
                isScreenInteractive = isScreenInteractive
            )
        ) {
            return
        }

        //Prepare Privacy Rules
        val privCfg = RemoteConfig.config?.privacyConfig ?: PrivacyConfig()
        // A lookup failure here does not abort. It only means network info is not fetched.
        val connInfo = try {
            collectionManager.getConnectivityInfo()
        } catch (e: Exception) {
            ConnectivityInfo(type = ConnectivityType.NONE)
        }

        //fetch and mask network info if connected to wifi
        var masked: NetworkInfo? = null
        // Network info is fetched and masked only on Wi-Fi. Otherwise the stored sample carries
        // null network info.
        if (connInfo.type == ConnectivityType.WIFI) {
            // The callback parameter is ignored, and only the returned value is used.
            val net = NetworkInfoFetcher.fetchNetworkInfo { _ -> }
            if (net != null) {
                masked = IpMasker.maskIpAddress(net, privCfg)
            }
        }

        // Latency measurement provider
        val provider: MultiLatencyTestEngine = ServiceLocator.createMultiLatencyTestEngine()

        try {
            // Traceroute is run only if the config enables it, and the hosts come from the config
            // checked above.
            val result = provider.measureLatencies(
                targetHosts = config.targetHosts,
                performTraceroute = config.performTraceroute
            )
            // A sample that was not stored counts as a failed run and leaves the last run time.
            if (!persistMultiLatencyTestResult(result, trueTime, masked, isScreenInteractive)) {
                statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.FAILED_EXECUTION)
                return
            }

            // The last-run time advances only after the sample is stored, using the start
            // timestamp.
            p3SharedPrefs.lastMultiLatencyTestTime = currentTimeMillis
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.SUCCESS)

        } catch (e: Exception) {
            // An exception from measurement or bookkeeping is recorded as FAILED_EXECUTION, and
            // the last-run time is not updated.
            statsCollector.recordTestResult(testType, trueTime , TestExecutionResult.FAILED_EXECUTION)

        }
    }
}
