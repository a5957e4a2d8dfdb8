/*
 * Shared helpers for the SDK tests. freshContext uses reflection to null the SDK's static
 * singletons, reset collector states and listeners, and delete the database. It also points every
 * network endpoint at unreachable loopback ports, so each test starts as in a new process. waitFor
 * and onIo let the main test thread keep pumping the main looper while work that posts to Main
 * runs elsewhere. NOW and trueTime give every test the same trusted clock value.
 */
package sdk.network

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.data.enums.Trusted
import sdk.data.model.time.TrueTime
import sdk.network.data.jobScheduler.implementation.WorkManagerLite
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.speedtest.SpeedTestEngine
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector
import sdk.network.repository.collectors.mobile.MobileCollector
import sdk.network.repository.collectors.wifi.WiFiCollector

/** Shared set-up of the crowd SDK tests: the SDK's singletons dropped per test, times after 2026-01-01. */
object CrowdTestSupport {
    /**
     * A fixed clock value, used as the default time for samples, stats records and SNTP replies.
     */
    const val NOW = 1_780_000_000_000L // 2026-05-28

    fun trueTime(t: Long = NOW) = TrueTime(t, Trusted.TRUSTED, 120)

    /**
     * Passing a null receiver to set works only for static fields. A misspelt field name throws
     * NoSuchFieldException.
     */
    private fun clear(owner: Class<*>, vararg fields: String) = fields.forEach {
        owner.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /** Drops the process-wide database handle, as a new process would start without it. */
    fun closeDatabase() {
        (CrowdDatabaseHelper::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
            .get(null) as CrowdDatabaseHelper?)?.close()
        clear(CrowdDatabaseHelper::class.java, "INSTANCE")
    }

    /** The app context with the SDK's process-wide state dropped, as in a new process. */
    fun freshContext(): Context {
        // The voice collector stops before any other state is dropped.
        runBlocking { VoiceCallCollector.onStop() }
        val app = RuntimeEnvironment.getApplication()
        // Cancels scheduled work such as the heartbeat, so isScheduled starts false.
        WorkManagerLite.stopAll(app)
        SdkBootstrap.initialized.set(false)
        SdkBootstrap.uploader = null
        CrowdSDK.instanceId.value = ""
        closeDatabase()
        // The file is deleted after the handle closes, so each test starts with an empty queue and
        // empty preferences.
        app.deleteDatabase("CrowdDatabase.db")
        clear(DeviceLocationCollector::class.java, "instance")
        clear(IdentityManager::class.java, "instance")
        clear(SpeedTestEngine::class.java, "instance")
        clear(LocationCollector::class.java, "appContext", "tracker")
        clear(MobileCollector::class.java, "appContext", "mobileDataObserver")
        clear(WiFiCollector::class.java, "appContext")
        clear(ConnectivityCollector::class.java, "appContext", "networkCallback")
        clear(SystemInfoCollector::class.java, "appContext")
        clear(StandbyMonitor::class.java, "appContext")
        clear(PermissionCollector::class.java, "appContext")
        clear(VoiceCallCollector::class.java, "appContext")
        clear(RemoteConfig::class.java, "prefs", "config", "identityManager", "collectionManager")
        clear(CollectionManager::class.java, "permissionWatcher")
        (MobileCollector::class.java.getDeclaredField("isStarted").apply { isAccessible = true }
            .get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        MobileCollector.activeListeners = null
        (ConnectivityCollector::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(null) as MutableList<*>).clear()
        // Every collector returns to NOT_STARTED, so state assertions start from a known value.
        listOf(LocationCollector, MobileCollector, WiFiCollector, ConnectivityCollector, VoiceCallCollector, TrafficCollector)
            .forEach { it.collectionState = CollectionState.NOT_STARTED }
        LocationCollector.lastKnownLocationSnapshot = null
        WiFiCollector.lastBssid = null
        // nothing leaves this machine: unreachable loopback ports until a test starts a server
        HiveApi.baseUrl = "http://127.0.0.1:1"
        UpnpSettings.ssdpHost = "127.0.0.1"
        UpnpSettings.ssdpPort = 1
        UpnpSettings.timeoutMs = 200
        // An empty server list means no time fetch succeeds until a test sets servers, so times
        // default to NOT_TRUSTED.
        TrueTimeProvider.ntpServers = emptyList()
        return app
    }

    fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Runs the main looper until [done] holds (posts to Main are delivered meanwhile). */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        // The condition is checked before the deadline, so a condition already true returns at
        // once. Otherwise it polls every 10 ms and throws IllegalStateException "timed out" after
        // the deadline.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs [block] on an IO thread while this (main) thread serves the main looper. */
    fun <T> onIo(block: suspend () -> T): T {
        // The block runs on an IO thread while waitFor serves Main for up to 20 s. await returns
        // the block's result or rethrows its exception.
        val deferred = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor(20_000) { deferred.isCompleted }
        return runBlocking { deferred.await() }
    }
}
