/*
 * Runs one tick of the periodic job that WorkManagerLite schedules. Once the stored stop flag is
 * set, it does nothing and returns false; otherwise it returns true. The steps run in a fixed
 * order. Singletons are set up first, then startup syncs the time so the tests get trusted time.
 * The remote configuration is refreshed before the collectors start and the tests read it. Last,
 * an upload runs when the upload interval has passed.
 */
package sdk.network.data.jobScheduler

import android.content.Context
import sdk.data.model.ConnectivityType
import sdk.network.CrowdDatabaseHelper
import sdk.network.PermissionCollector
import sdk.network.PreferenceUtils
import sdk.network.ServiceLocator
import sdk.network.StandbyMonitor
import sdk.network.SystemInfoCollector
import sdk.network.TestResultRecorder
import sdk.network.TrueTimeProvider
import sdk.network.UploadTask
import sdk.network.data.manager.CollectionManager
import sdk.network.data.manager.TestManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.startup

/**
 * One heartbeat run: time sync, configuration, collection, the background tests the configuration
 * enables, and the upload when it is due.
 */
class CollectorWorker {

    suspend fun doWork(context: Context): Boolean {
        val dbHelper = CrowdDatabaseHelper.getInstance(context)
        if (PreferenceUtils.getBoolean(dbHelper, "is_stop_called")) return false

        val prefs = ServiceLocator.createPrefs(context)
        val identityManager = ServiceLocator.createIdentityManager(context)
        val collectionManager = ServiceLocator.createCollectionManager(context)
        PermissionCollector.init(context)
        val statsCollector = TestResultRecorder.init(
            dbHelper, identityManager, StandbyMonitor.init(context), PermissionCollector,
            SystemInfoCollector.initialize(context)
        )

        // startup failures are swallowed, so the rest of the run goes on.
        try {
            startup(context)
        } catch (_: Exception) {
            // NTP unreachable: the tests see untrusted time and skip
        }
        // Fetched only when the stored configuration is not valid.
        if (!RemoteConfig.isConfigValid(context)) RemoteConfig.fetchAndPersistConfig(context)
        collectionManager.startAll()

        // One reading serves both tests; it is NOT_TRUSTED when startup failed.
        val trueTime = TrueTimeProvider.getTrueTime()
        val testManager = TestManager(
            appContext = context,
            p3SharedPrefs = prefs,
            collectionManager = collectionManager,
            identityManager = identityManager,
            dbHelper = dbHelper,
            usageCollector = StandbyMonitor.init(context),
            permissionCollector = PermissionCollector,
            systemInfoCollector = SystemInfoCollector.initialize(context),
            statsCollector = statsCollector
        )
        testManager.performMultiLatencyTest(trueTime)
        testManager.performBackgroundSpeedTest(trueTime)

        val config = RemoteConfig.config
        // The interval follows the current network: 30 minutes on Wi-Fi and 60 otherwise, unless
        // the configuration sets them.
        val intervalMinutes = when (collectionManager.getConnectivityInfo().type) {
            ConnectivityType.WIFI -> config?.uploadIntervalMinutesWifi ?: 30
            else -> config?.uploadIntervalMinutesMobile ?: 60
        }
        val now = System.currentTimeMillis()
        // -1 means no upload yet. Example: with 30 minutes, an upload runs once 1_800_000 ms have
        // passed since lastRunTime.
        if (prefs.lastRunTime == -1L || now - prefs.lastRunTime >= intervalMinutes * 60_000L) {
            UploadTask(context).run()
            // Written even when the upload failed, since UploadTask swallows every error.
            prefs.lastRunTime = now
        }
        return true
    }
}
