package sdk.network

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import sdk.network.data.jobScheduler.CollectorWorker
import sdk.network.data.jobScheduler.implementation.PeriodicWorkRequest
import sdk.network.data.jobScheduler.implementation.WorkManagerLite
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.network.TracerouteEngine
import sdk.network.data.remote.speedtest.SpeedTestEngine

/**
 * Holds process-wide services that init creates once.
 */
internal object SdkBootstrap {

    // Service dependencies
    var collectionManager: CollectionManager? = null
    var speedTestEngine: SpeedTestEngine? = null
    var tracerouteEngine: TracerouteEngine? = null
    var multiLatencyTestEngine: MultiLatencyTestEngine? = null
    var trueTimeCollector: TrueTimeProvider? = null

    // Synchronization primitives
    internal val initialized = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing launched job from cancelling the others in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

     var uploader: MeasurementUploader? = null

    /** The context init was given, for work started without one (manual upload). */
    @Volatile
    var appContext: Context? = null

    /**
     * Initializes the SDK services once; a repeated call reports an error through [onError].
     */
     fun init(
        appContext: Context,
        onSuccess: ((String) -> Unit)?,
        onError: ((Exception) -> Unit)?
    ) {
        // compareAndSet lets only one caller through, even across threads. Only stop resets the
        // flag, so a second init fails until then.
        if (!initialized.compareAndSet(false, true)) {
            onError?.invoke(RuntimeException("Init() already called!"))
            return
        }

        // -------------------------------
        //  INITIALIZE SERVICES
        // -------------------------------
        this.appContext = appContext
        collectionManager = ServiceLocator.createCollectionManager(appContext)
        trueTimeCollector = ServiceLocator.createTrueTimeCollector(appContext)
        speedTestEngine = ServiceLocator.createSpeedTestEngine(appContext)
        tracerouteEngine = TracerouteEngine()
        multiLatencyTestEngine = MultiLatencyTestEngine()
        StandbyMonitor.init(appContext)
        // UploadTask clears this after uploading and recreates it when it is null.
        uploader = ServiceLocator.createMeasurementUploader(appContext)




        // ----------------------------------------
        // START JOB TO RUN COLLECTOR
        // ----------------------------------------
        val crowdDatabaseHelper = CrowdDatabaseHelper.getInstance(appContext)

        // Stores the stop flag as the string "false" in the crowd database store.
        PreferenceUtils.putString(crowdDatabaseHelper,"is_stop_called", "false")

        scheduleHeartbeat(appContext)



        // ----------------------------------------
        // INIT JOB TO PROCESS INITIAL CONFIG SYNC
        // ----------------------------------------
       scope.launch {
            // Runs on the IO dispatcher, so init returns before either callback fires. It starts
            // after the heartbeat is scheduled, so a failed start, undone as stop does before it is
            // reported, leaves nothing running and a later init can succeed.
            if (RemoteConfigInitializer.run(appContext, { CrowdSDK.stop(appContext); onError?.invoke(it) }, onSuccess)) {
                // Collection starts once the configuration is loaded
                CollectionManager.startAll()
            }
       }
    }


    /* --------------------------------------------------------
       Helpers
     --------------------------------------------------------*/

    suspend fun initTrueTimeAndSchedule(context: Context) {

        // Creates the collector when init has not run, so this can be called on its own.
        val trueTime = trueTimeCollector ?: ServiceLocator.createTrueTimeCollector(context)
        trueTimeCollector = trueTime
        trueTime.fetchNtpTime()


        scheduleHeartbeat(context)

    }

    private fun scheduleHeartbeat(appContext: Context) {
        val prefs = ServiceLocator.createPrefs(appContext)
        val boolean =
            PreferenceUtils.getBoolean(prefs.prefs, "is_stop_called")

        // Once a stop has been recorded, no heartbeat is enqueued.
        if(boolean) return

        try {
            // 900_000 ms is 15 minutes and 3_000_000 ms is 50 minutes.
            val workRequest: PeriodicWorkRequest =
                PeriodicWorkRequest(
                    CollectorWorker::class.java,
                    900_000L,
                    3_000_000L,
                    "crowd_sdk_heartbeat"
                )
            
            WorkManagerLite.enqueue(workRequest, appContext)
        } catch (e: Exception) {
                       // Enqueue failures are only printed, and the caller carries on.
                       e.printStackTrace()
        }
    }
}
