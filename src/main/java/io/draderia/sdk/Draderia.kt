/*
 * Holds the app context and a started flag and drives the SDK's parts. initialize checks the
 * process and enablement, then starts the trackers and loads the stored config; start schedules
 * presence work and fetches the config when it is due, stop cancels the schedule, and clearData
 * wipes stored records. setContext must run first: without it, start and clearData return at once
 * and stop only clears the flag.
 */
package io.draderia.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Entry point of the SDK: set up once, then started and stopped as consent allows.
 */
object Draderia {
    private lateinit var appContext: Context

    @Volatile
    private var started = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val context: Context
        get() = appContext

    fun setContext(context: Context) {
        appContext = context
    }

    fun isStarted(): Boolean = started

    /**
     * The callback fires exactly once, with false when the SDK may not run here or setup threw.
     */
    fun initialize(context: Context, callback: (Boolean) -> Unit) {
        val ok = runCatching {
            SdkInitializer.initialize(context)
            val appCtx = context.applicationContext
            // A disallowed process or a disabled config returns false before any tracker starts.
            if (!CurrentProcess.isCurrentProcessAllowed(appCtx) || !SdkConfig().isEnabled()) {
                return@runCatching false
            }
            ConnectivityTracker.start(appCtx)
            TelephonyDisplayTracker.register(appCtx)
            AppLifecycleObserver.register(appCtx)
            // Its refresh-due answer is ignored here; the later load in start reuses the loaded
            // snapshot and only reports that answer.
            ConfigRegistry.load(appCtx)
            true
        }.onFailure { DraderiaLog.e("Draderia: initialization failed", it) }.getOrDefault(false)
        callback(ok)
    }

    fun start() {
        if (!::appContext.isInitialized) return
        started = true
        PresenceScheduler.schedule(appContext)
        // Nothing is sent before the start: the config (served with the GeoIP answer) is fetched
        // here when due, and its listeners schedule the presence work.
        if (ConfigRegistry.load(appContext)) scope.launch { ConfigFetcher.fetch() }
    }

    fun stop() {
        started = false
        if (::appContext.isInitialized) PresenceScheduler.cancel(appContext)
    }

    /** Deletes the stored records and the install id; nothing is stored before setup. */
    suspend fun clearData() {
        if (!::appContext.isInitialized) return
        DatabaseProvider.getDatabase(appContext).entryDao().deleteAll()
        // The config stored in the same preferences file is kept.
        appContext.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE).edit().remove("uuid").apply()
    }
}
