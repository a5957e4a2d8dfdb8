/*
 * Records each phone call as a stored VOICE_CALL measurement. Once READ_PHONE_STATE is granted,
 * collect launches CallStateMonitorTask in the collector scope. That task writes the public state
 * fields and calls captureCallStart, recordCallUpdate on each tick, and captureCallEnd. Between
 * start and end, the private fields hold the call being recorded: start snapshots, handovers and
 * the time spent on each network generation. buildSnapshot turns these into a VoiceCallSnapshot,
 * which persistVoiceCall stores. Clearing startTime makes the update and end steps no-ops until
 * the next start.
 */
package sdk.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import sdk.data.VoiceCallSample
import sdk.data.enums.MeasurementType
import sdk.data.enums.mobile.NetworkType
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.time.TrueTime
import sdk.data.model.voice.CallState
import sdk.data.model.voice.CallType
import sdk.data.model.voice.VoiceCallHandover
import sdk.data.model.voice.VoiceCallSnapshot
import sdk.data.model.wifi.WiFiSnapshot
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector

/**
 * Records each phone call as a VOICE_CALL sample. Its loop is [CallStateMonitorTask], which polls
 * the call state once a second and calls the capture steps below.
 */
object VoiceCallCollector : Collector() {
    private lateinit var appContext: Context
    /**
     * Set by init; while it is null, captureCallStart stores a null startTime, so no call gets
     * recorded.
     */
    var trueTimeCollector: MonitorClock? = null
    var telephonyManager: TelephonyManager? = null
    var connectivityCollector: ConnectivityCollector? = null

    /**
     * State kept by the monitor loop. recordCallUpdate compares networkType with
     * previousNetworkType to detect handovers, and it picks the time slot from connectivityType
     * and networkType.
     */
    var callState: CallState? = null
    var previousCallState: CallState? = null
    var networkType: NetworkType = NetworkType.UNKNOWN
    var previousNetworkType: NetworkType = NetworkType.UNKNOWN
    var isCallActive: Boolean = false
    var callType: CallType? = null
    var connectivityType: ConnectivityType = ConnectivityType.NONE
    var voiceCallSnapshot: VoiceCallSnapshot? = null

    private var monitorJob: Job? = null

    // The call being recorded
    private var startTime: TrueTime? = null
    /**
     * Elapsed time at call start. The call duration and each handover's deltaSeconds are measured
     * from it, so clock changes do not affect them.
     */
    private var startElapsed = 0L
    /**
     * End of the last interval already credited to shareMs.
     */
    private var lastTickElapsed = 0L
    private var mobileStart: MobileSnapshot? = null
    private var locationStart: LocationSnapshot? = null
    private var wifiStart: WiFiSnapshot? = null
    private var ispStart: NetworkInfo? = null
    private var connectivityStart: ConnectivityInfo = ConnectivityInfo(ConnectivityType.NONE)
    /**
     * Handovers of the current call; buildSnapshot copies the list, so a later tick cannot change
     * a built snapshot.
     */
    private val handovers = ArrayList<VoiceCallHandover>()
    /** Milliseconds on 2G, 3G, 4G, 5G and Wi-Fi. */
    private val shareMs = LongArray(5)

    /**
     * Only the first call sets things up; later calls, even with another context, return the
     * object unchanged.
     */
    fun init(context: Context): VoiceCallCollector {
        if (!this::appContext.isInitialized) {
            appContext = context.applicationContext ?: context
            telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Gives TrueTimeProvider its store, which MonitorClock reads through it.
            ServiceLocator.createTrueTimeCollector(appContext)
            trueTimeCollector = MonitorClock
            connectivityCollector = ConnectivityCollector.getInstance(appContext)
        }
        return this
    }

    override suspend fun collect(): CollectionState {
        // A live job means the loop already runs, so nothing is launched twice.
        if (monitorJob?.isActive == true) return CollectionState.STARTED
        // appContext is lateinit, so collect before init throws instead of reaching this check.
        if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            collectionState = CollectionState.MISSING_PERMISSIONS
            return collectionState
        }
        monitorJob = scope.launch { CallStateMonitorTask(appContext).run() }
        collectionState = CollectionState.STARTED
        return collectionState
    }

    /**
     * The loop's clock: a failed NTP sync is logged and leaves [TrueTimeProvider]'s untrusted time,
     * so the loop polls on instead of dying before its first poll.
     */
    object MonitorClock {
        suspend fun fetchNtpTime() {
            try {
                TrueTimeProvider.fetchNtpTime()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling monitorJob still ends the loop, instead of being
                // logged as a failed sync.
                throw e
            } catch (e: Exception) {
                Log.w("VoiceCallCollector", "NTP sync failed, calls get untrusted time: ${e.message}")
            }
        }

        suspend fun getTrueTime(): TrueTime = TrueTimeProvider.getTrueTime()
    }

    /**
     * Stops the loop but keeps the recording fields; reset clears them as well.
     */
    override suspend fun onStop() {
        monitorJob?.cancel()
        monitorJob = null
        collectionState = CollectionState.NOT_STARTED
    }

    /**
     * Stop, forget the call in progress, then start again; collect may return MISSING_PERMISSIONS.
     */
    override suspend fun reset() {
        onStop()
        resetAll()
        collect()
    }

    /** Forgets the call in progress. */
    fun resetAll() {
        // Clearing startTime makes recordCallUpdate and captureCallEnd return at once until the
        // next captureCallStart.
        isCallActive = false
        voiceCallSnapshot = null
        startTime = null
        mobileStart = null
        locationStart = null
        wifiStart = null
        ispStart = null
        handovers.clear()
        shareMs.fill(0L)
    }

    /** The voice bearer from the voice network type: LTE → VoLTE, NR → VoNR, IWLAN → Wi-Fi calling. */
    fun getCurrentCallType(context: Context): CallType? = try {
        // Any other known type, such as GSM or UMTS, counts as circuit-switched (CS). A
        // SecurityException without phone permission gives null.
        when (telephonyManager?.voiceNetworkType) {
            TelephonyManager.NETWORK_TYPE_LTE -> CallType.VOLTE
            TelephonyManager.NETWORK_TYPE_NR -> CallType.VONR
            TelephonyManager.NETWORK_TYPE_IWLAN -> CallType.VOWIFI
            TelephonyManager.NETWORK_TYPE_UNKNOWN, null -> CallType.UNKNOWN
            else -> CallType.CS
        }
    } catch (_: SecurityException) {
        null
    }

    /**
     * CollectionManager's collectors are lateinit, and a failure here, including one before its
     * init, becomes a missing snapshot.
     */
    private fun mobileSnapshot(): MobileSnapshot? =
        try { CollectionManager.collectMobileSnapshot() } catch (_: Exception) { null }

    private fun wifiSnapshot(): WiFiSnapshot? =
        try { CollectionManager.collectWiFiInfo() } catch (_: Exception) { null }

    suspend fun captureCallStart(context: Context) {
        // startTime may be null when no clock is set, which disables recording for this call.
        startTime = trueTimeCollector?.getTrueTime()
        startElapsed = SystemClock.elapsedRealtime()
        // Equal to startElapsed, so the first tick credits time from the start of the call.
        lastTickElapsed = startElapsed
        mobileStart = mobileSnapshot()
        locationStart = LocationCollector.locationSnapshot
        wifiStart = wifiSnapshot()
        // Without a connectivity collector, only the current connectivityType is kept.
        connectivityStart = connectivityCollector?.currentConnectivityInfo ?: ConnectivityInfo(connectivityType)
        // Taken once at call start; the end counterpart is fetched in captureCallEnd.
        ispStart = NetworkInfoFetcher.fetchNetworkInfo { }
    }

    /** One tick of a running call: time shares, a handover when the network type changed. */
    suspend fun recordCallUpdate(context: Context) {
        val start = startTime ?: return
        val now = SystemClock.elapsedRealtime()
        // Wi-Fi wins over the cellular generation. An unknown generation gives -1: its interval is
        // credited to no slot, but lastTickElapsed still moves on.
        val slot = if (connectivityType == ConnectivityType.WIFI) 4 else
            when (NetworkType.getNetworkGeneration(networkType)) {
                "2G" -> 0
                "3G" -> 1
                "4G" -> 2
                "5G" -> 3
                else -> -1
            }
        // Example: a tick 3_000 ms after the previous one while on 4G adds 3_000 to shareMs[2].
        if (slot >= 0) shareMs[slot] += now - lastTickElapsed
        lastTickElapsed = now
        val mobileNow = mobileSnapshot()
        // A change is recorded only when a mobile snapshot is available. previousNetworkType is
        // updated either way, so a change missed here is not reported on a later tick.
        if (networkType != previousNetworkType && mobileNow != null) {
            // The snapshot before the handover is the last tick's end snapshot, else the start
            // snapshot, else the current one. deltaSeconds truncates: 65_400 ms after start gives
            // 65.
            handovers.add(
                VoiceCallHandover(
                    callState = callState ?: CallState.CALL_STATE_OFFHOOK,
                    deltaSeconds = ((now - startElapsed) / 1000).toInt(),
                    mobileSnapshotBeforeHandover = voiceCallSnapshot?.mobileSnapshotEnd ?: mobileStart ?: mobileNow,
                    mobileSnapshotAtHandover = mobileNow,
                    locationSnapshot = LocationCollector.locationSnapshot,
                    voiceCallNetworkType = networkType,
                    callType = callType ?: CallType.UNKNOWN,
                    connectivityType = connectivityType
                )
            )
        }
        previousNetworkType = networkType
        // Rebuilt on every tick with the current end time and no end ISP info, so the snapshot
        // always describes the call so far.
        voiceCallSnapshot = buildSnapshot(start, trueTimeCollector?.getTrueTime() ?: start, now, mobileNow, null)
    }

    suspend fun captureCallEnd(context: Context) {
        val start = startTime ?: return
        // The final tick credits the last interval and may add a last handover before the end
        // snapshot is taken.
        recordCallUpdate(context)
        val end = trueTimeCollector?.getTrueTime() ?: start
        voiceCallSnapshot = buildSnapshot(
            start, end, SystemClock.elapsedRealtime(), mobileSnapshot(), NetworkInfoFetcher.fetchNetworkInfo { }
        )
        // Runs before startTime is cleared, and reads the voiceCallSnapshot just built.
        persistVoiceCall()
        startTime = null
    }

    private fun buildSnapshot(
        start: TrueTime, end: TrueTime, nowElapsed: Long, mobileEnd: MobileSnapshot?, ispEnd: NetworkInfo?
    ): VoiceCallSnapshot? {
        // Null when no mobile snapshot exists at either end; persistVoiceCall then stores nothing.
        val mobileFirst = mobileStart ?: mobileEnd ?: return null
        // At least 1 so that a call with no credited time divides safely; all shares are then 0.
        val total = shareMs.sum().coerceAtLeast(1L)
        // Percent by integer division. Example: [0, 0, 6000, 4000, 0] gives 4G 60 and 5G 40; three
        // equal slots give 33 each, summing to 99.
        fun share(i: Int) = (shareMs[i] * 100 / total).toInt().toByte()
        // duration is in milliseconds from the elapsed clock.
        return VoiceCallSnapshot(
            trueTimeStart = start,
            trueTimeEnd = end,
            duration = (nowElapsed - startElapsed).toInt(),
            mobileSnapshotStart = mobileFirst,
            mobileSnapshotEnd = mobileEnd ?: mobileFirst,
            locationSnapshotStart = locationStart,
            locationSnapshotEnd = LocationCollector.locationSnapshot,
            wiFiSnapshotStart = wifiStart,
            wiFiSnapshotEnd = wifiSnapshot(),
            connectivityInfo = connectivityStart,
            handovers = ArrayList(handovers),
            callType = callType ?: CallType.UNKNOWN,
            share2g = share(0), share3g = share(1), share4g = share(2), share5g = share(3), shareWifi = share(4),
            ispNetworkInfoStart = ispStart,
            ispNetworkInfoEnd = ispEnd
        )
    }

    /** Stores the finished call when voice calls are enabled and it lasted long enough. */
    suspend fun persistVoiceCall() {
        val snapshot = voiceCallSnapshot ?: return
        // Without a loaded remote configuration, the call is dropped.
        val config = RemoteConfig.config?.voiceCallConfig ?: return
        // Both values are in milliseconds: a 4_000 ms call with minDurationMs 5_000 is not stored.
        if (!config.voiceCallEnabled || snapshot.duration < config.minDurationMs) return
        // Initialised before getGrantedPermissions is read below.
        PermissionCollector.init(appContext)
        val sample = VoiceCallSample(
            time = snapshot.trueTimeStart,
            instanceId = ServiceLocator.createIdentityManager(appContext).instanceId,
            standbyBucket = StandbyMonitor.init(appContext).standbyBucket,
            grantedPermissions = PermissionCollector.getGrantedPermissions(),
            appPackageName = appContext.packageName,
            isScreenInteractive = StandbyMonitor.isDeviceInteractive(),
            timestampStart = snapshot.trueTimeStart.timestamp,
            timestampEnd = snapshot.trueTimeEnd.timestamp,
            duration = snapshot.duration,
            mobileSnapshotStart = snapshot.mobileSnapshotStart,
            mobileSnapshotEnd = snapshot.mobileSnapshotEnd,
            locationSnapshotStart = snapshot.locationSnapshotStart,
            locationSnapshotEnd = snapshot.locationSnapshotEnd,
            wiFiSnapshotStart = snapshot.wiFiSnapshotStart,
            wiFiSnapshotEnd = snapshot.wiFiSnapshotEnd,
            connectivityType = snapshot.connectivityInfo.type,
            handovers = snapshot.handovers,
            callType = snapshot.callType,
            share2g = snapshot.share2g,
            share3g = snapshot.share3g,
            share4g = snapshot.share4g,
            share5g = snapshot.share5g,
            shareWifi = snapshot.shareWifi,
            ispNetworkInfoStart = snapshot.ispNetworkInfoStart,
            ispNetworkInfoEnd = snapshot.ispNetworkInfoEnd
        )
        CrowdDatabaseHelper.getInstance(appContext).insertMeasurement(MeasurementType.VOICE_CALL, sample)
    }
}
