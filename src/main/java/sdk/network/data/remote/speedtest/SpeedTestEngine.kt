/*
 * Runs network speed tests and stores their results. The engine is a single process-wide instance;
 * a full test runs on the IO dispatcher through SpeedTestRunCoroutine, which receives the engine
 * itself, and each throughput phase is built as a SpeedTestRunner that also receives the engine.
 * The engine also provides TCP latency checks, DNS resolution, and download and upload worker
 * loops that add byte counts to a shared AtomicLong until a wall-clock deadline. It also supplies
 * a trimmed mean and a worker-count rule. persistResult then gathers device, time, permission and
 * server-node data into a SpeedTestSample for the database. activeTestJob and currentListener are
 * shared mutable state, and reset clears both.
 */
package sdk.network.data.remote.speedtest

import android.util.Log

import com.google.gson.Gson

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.enums.TestOrigin
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.network.PingResult
import sdk.data.model.systemInfo.SystemInfo
import sdk.data.model.test.MeasurementPoint
import sdk.data.model.test.SpeedTestNode
import sdk.data.model.test.SpeedTestResult
import sdk.data.model.wifi.WiFiSnapshot
import sdk.data.SpeedTestSample
import sdk.network.CrowdDatabaseHelper
import sdk.network.IdentityManager
import sdk.network.PermissionCollector
import sdk.network.StandbyMonitor
import sdk.network.SystemInfoCollector
import sdk.network.TrueTimeProvider
import sdk.network.SpeedTestRunCoroutine
import sdk.network.SpeedTestRunner
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.ping.PingClient
import sdk.network.repository.collectors.location.LocationCollector

/**
 * The constructor is internal, so instances come from getInstance, which keeps exactly one engine
 * per process.
 */
class SpeedTestEngine internal constructor(
    private val identityManager: IdentityManager,
    private val dbHelper: CrowdDatabaseHelper,
    internal val collectionManager: CollectionManager,
    private val hiveApi: HiveApi,
    internal val usageCollector: StandbyMonitor,
    private val permissionCollector: PermissionCollector,
    private val trueTimeCollector: TrueTimeProvider,
    private val systemInfoCollector: SystemInfoCollector,
    internal val locationCollector: LocationCollector
) {
    companion object {
        private const val TAG = "SpeedTestEngine"
        private const val LATENCY_DELAY = 1000

        /**
         * Volatile makes the write in getInstance visible to other threads, which the unlocked
         * first null check depends on.
         */
        @Volatile
        private var instance: SpeedTestEngine? = null

        /**
         * Double-checked locking. The first call's collaborators build the engine, and later calls
         * ignore their arguments and return that same instance.
         */
        internal fun getInstance(
            identityManager: IdentityManager,
            dbHelper: CrowdDatabaseHelper,
            collectionManager: CollectionManager,
            hiveApi: HiveApi,
            usageCollector: StandbyMonitor,
            permissionCollector: PermissionCollector,
            trueTimeCollector: TrueTimeProvider,
            systemInfoCollector: SystemInfoCollector,
            locationCollector: LocationCollector
        ): SpeedTestEngine = instance ?: synchronized(this) {
            // Checking again inside the lock stops two threads that both passed the outer null
            // check from building two engines.
            instance ?: SpeedTestEngine(
                identityManager, dbHelper, collectionManager, hiveApi, usageCollector, permissionCollector,
                trueTimeCollector, systemInfoCollector, locationCollector
            ).also { instance = it }
        }
    }

    /**
     * Cancelled and set to null by reset.
     */
    internal var activeTestJob: Job? = null
    internal var currentListener: SpeedTestListener? = null

    /**
     * Runs a full test with the remote configuration.
     */
    suspend fun runFullTest(listener: SpeedTestListener? = null): SpeedTestResult? {
        // Throws instead of returning null when RemoteConfig has not yet provided a speed test
        // configuration.
        val dynamicConfig = RemoteConfig.config?.speedTestConfig
            ?: throw IllegalStateException("SpeedTestConfig is not available. Ensure RemoteConfig has been fetched.")

        // The public entry point always tags the run with the FOREGROUND origin.
        return runFullTest(dynamicConfig, TestOrigin.FOREGROUND, listener)
    }

    /**
     * Runs a full test with a custom configuration.
     */
    internal suspend fun runFullTest(config: SpeedTestConfig, origin: TestOrigin, listener: SpeedTestListener? = null): SpeedTestResult? =
        withContext(Dispatchers.IO) {
            // The whole run is moved to Dispatchers.IO because the helpers below block on sockets
            // and streams.
            SpeedTestRunCoroutine(this@SpeedTestEngine, config, origin, listener).run()
        }

    /**
     * Measures one TCP connect in milliseconds with a 2000 ms connect timeout. Any failure,
     * including that timeout, returns -1 instead of throwing. When resolvedIp is given, it is used
     * instead of latencyHost, so DNS lookup time is not counted.
     */
    suspend fun getLatency(latencyHost: String, resolvedIp: String?): Long = withContext(Dispatchers.IO) {
        try {
            // The measured span covers socket creation, connect and close; for example, a connect
            // that finishes 35 ms after start returns about 35.
            val start = System.currentTimeMillis()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(resolvedIp ?: latencyHost, PingClient.tcpPort), 2000)
            }
            val latency = System.currentTimeMillis() - start
            return@withContext latency
        } catch (e: Exception) {
            return@withContext -1L
        }
    }

    suspend fun resolveLatencyHostIp(latencyHost: String): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            // Returns the address text of the first result of getByName. An empty address or any
            // lookup error gives null, which measureLatency treats as a DNS failure.
            val ip = InetAddress.getByName(latencyHost).hostAddress
            if (ip.isNullOrEmpty()) null else ip
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A new SpeedTestRunner is built for every phase. host is passed as the Host header, and the
     * Triple it returns is handed back unchanged.
     */
    suspend fun runThroughputPhase(
        isDownload: Boolean,
        url: String,
        host: String,
        config: SpeedTestConfig,
        listener: SpeedTestListener?,
        samplerActive: AtomicBoolean,
        latencyHostIp: String?
    ): Triple<Long, List<MeasurementPoint>, List<Long>> = SpeedTestRunner(
        this, download = isDownload, latencyHostIp = latencyHostIp, url = url, config = config,
        listener = listener, samplerActive = samplerActive, hostHeader = host
    ).run()

    /**
     * Fetches the node path on the same scheme, host and port as the download URL and parses the
     * JSON body as a SpeedTestNode. Any connection, read or parse error returns null.
     */
    private suspend fun getServerLocation(urlString: String): SpeedTestNode? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = deriveNodeUrl(urlString).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            Gson().fromJson(body, SpeedTestNode::class.java)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success and on failure, so the connection is released in both cases.
            connection?.disconnect()
        }
    }

    @Suppress("LongParameterList")
    suspend fun persistResult(
        result: SpeedTestResult,
        ispNetworkInfo: NetworkInfo?,
        connectivityTypeStart: ConnectivityType,
        connectivityTypeEnd: ConnectivityType,
        wiFiSnapshotStart: WiFiSnapshot?,
        wiFiSnapshotEnd: WiFiSnapshot?,
        mobileSnapshotStart: MobileSnapshot?,
        mobileSnapshotEnd: MobileSnapshot?,
        origin: TestOrigin,
        standbyBucket: StandbyBucket,
        locationSnapshot: LocationSnapshot?,
        downloadUrl: String
    ) {
        // Every exception is logged and swallowed, so a failed save never propagates to the caller
        // of persistResult.
        try {
            val trueTimeSample = trueTimeCollector.getTrueTime()
            val deviceId = identityManager.instanceId
            val permissionInfo = permissionCollector.getGrantedPermissions()
            val systemInfo: SystemInfo = systemInfoCollector.collectSystemInfo()
            val appPackageName = systemInfoCollector.collectGeneralInfo().appPackageName

            val isDeviceInteractive = usageCollector.isDeviceInteractive()
            // A network request made before the save, so persisting can wait up to the 5 s connect
            // and 5 s read timeouts; a null node is still saved.
            val serverNode = getServerLocation(downloadUrl)
            val payload = SpeedTestSample(
                instanceId = deviceId,
                time = trueTimeSample,
                standbyBucket = standbyBucket,
                grantedPermissions = permissionInfo,
                appPackageName = appPackageName,
                isScreenInteractive = isDeviceInteractive,
                systemInfo = systemInfo,
                speedTest = result,
                ispNetworkInfo = ispNetworkInfo,
                connectivityTypeStart = connectivityTypeStart,
                connectivityTypeEnd = connectivityTypeEnd,
                wiFiSnapshotStart = wiFiSnapshotStart,
                wiFiSnapshotEnd = wiFiSnapshotEnd,
                mobileSnapshotStart = mobileSnapshotStart,
                mobileSnapshotEnd = mobileSnapshotEnd,
                locationSnapshot = locationSnapshot,
                origin = origin,
                speedTestNode = serverNode,

                )
            dbHelper.insertMeasurement(MeasurementType.SPEED_TEST, payload)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist speed test result", e)
        }
    }

    /**
     * Keeps the protocol, host and port and replaces the path and any query with /node. A URL
     * without an explicit port has port -1, which URL treats as the protocol's default.
     */
    fun deriveNodeUrl(downloadUrl: String): URL {
        val baseUrl = URL(downloadUrl)
        return URL(baseUrl.protocol, baseUrl.host, baseUrl.port, "/node")
    }

    /**
     * One mebibyte of random bytes, filled on first use and shared by every upload worker as the
     * source of the request body.
     */
    private val randomUploadBuffer: ByteArray by lazy {
        ByteArray(1024 * 1024).apply { Random.nextBytes(this) }
    }

    /**
     * Blocks the calling thread, reading the response until deadlineMs or end of stream. Several
     * workers can share one counter so their bytes add up. The deadline is only checked between
     * reads, so one read can run up to the 5 s read timeout past it.
     */
    fun downloadWorker(
        urlStr: String,
        hostHeader: String,
        deadlineMs: Long,
        counter: AtomicLong,
        config: SpeedTestConfig
    ) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(urlStr).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection) {
                // Checks the server certificate against hostHeader instead of the URL's host, so
                // the URL can name an address while the certificate is matched to the host name.
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostHeader, session)
                }
            }
            applyStandardConfiguration(connection, hostHeader)
            connection.setRequestProperty("Accept", "*/*")

            // Reading inputStream is what sends the request, so all request properties must be set
            // before this line.
            connection.inputStream.use { inputStream ->
                val buffer = ByteArray(config.bufferSize)
                while (System.currentTimeMillis() < deadlineMs) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    counter.addAndGet(bytesRead.toLong())
                }
            }
        } catch (e: Exception) {
            // On failure the worker stops, and bytes already added to counter stay counted.
            Log.e(TAG, "Download worker failed: ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Writes bufferSize chunks from the shared random buffer until deadlineMs, adding each chunk
     * to counter after its write returns.
     */
    fun uploadWorker(
        urlStr: String,
        hostHeader: String,
        deadlineMs: Long,
        counter: AtomicLong,
        config: SpeedTestConfig
    ) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(urlStr).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection) {
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostHeader, session)
                }
            }

            connection.doOutput = true
            connection.requestMethod = "POST"
            // The declared body length is 1 GiB, and the body is streamed as it is written rather
            // than held in memory.
            connection.setFixedLengthStreamingMode(1024 * 1024 * 1024)
            applyStandardConfiguration(connection, hostHeader)

            connection.setRequestProperty("Content-Type", "application/octet-stream")

            connection.outputStream.use { outputStream ->
                var offset = 0
                while (System.currentTimeMillis() < deadlineMs) {
                    outputStream.write(randomUploadBuffer, offset, config.bufferSize)
                    counter.addAndGet(config.bufferSize.toLong())
                    // Wraps the offset so a chunk never reads past the buffer. With bufferSize
                    // 65,536, the modulus is 983,040, the offsets run 0, 65,536 … 917,504, and
                    // then the next offset is 983,040 % 983,040 = 0. bufferSize must be below
                    // 1,048,576, or the modulus is zero or negative.
                    offset = (offset + config.bufferSize) % (randomUploadBuffer.size - config.bufferSize)
                }
                outputStream.flush()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Upload worker failed: ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Sets the same Host, User-Agent, keep-alive and no-cache headers and 5 s timeouts on both
     * worker types.
     */
    private fun applyStandardConfiguration(connection: HttpURLConnection, hostHeader: String) {
        connection.setRequestProperty("Host", hostHeader)
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36"
        )
        connection.setRequestProperty("Connection", "keep-alive")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
    }

    /**
     * Fewer than 5 slices returns the plain average, or 0 when the list is empty. Otherwise the
     * list is sorted and only the lowest 10 % (rounded down) is dropped. For example, 12 slices
     * drop 1 and average the highest 11, while 5 to 9 slices drop none. The mean is truncated to a
     * Long.
     */
    fun calculateTrimmedMean(slices: List<Long>): Long {
        if (slices.size < 5) return slices.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0
        val sorted = slices.sorted()
        val cutoff = (sorted.size * 0.1).toInt()
        return sorted.subList(cutoff, sorted.size).average().toLong()
    }

    /**
     * The high branch is tested first. For example, with maxThreadCount 32, a rate above the high
     * threshold moves 8 workers to 16, and a rate above only the medium threshold moves 4 workers
     * to 8.
     */
    fun calculateThreadTarget(currentBps: Long, currentThreads: Int, config: SpeedTestConfig): Int {
        return when {
            // Crossing the high threshold asks for 16 workers, the medium threshold for 8, each at
            // most the configured maximum. Otherwise the current count is kept.
            currentBps > config.thresholdHighBps && currentThreads < config.maxThreadCount -> minOf(16, config.maxThreadCount)
            currentBps > config.thresholdMediumBps && currentThreads < 8 -> minOf(8, config.maxThreadCount)
            else -> currentThreads
        }
    }

    /**
     * Without a resolved address, returns a failed result naming the port and the DNS error.
     */
    fun measureLatency(host: String, resolvedIp: String?): PingResult {

        if (resolvedIp == null) {
            return PingResult(
                host,
                null,
                PingClient.tcpPort,
                false,
                error = "Latency host DNS resolution failed",
            )
        }

        val pingClient = PingClient()
        // PingClient.performMultipleTcpPings is called with both the host name and the resolved
        // address.
        val pingResult = pingClient.performMultipleTcpPings(host, resolvedIp, PingClient.tcpPort, 5, 2000)
        if (pingResult.success) {
            return pingResult
        } else {
            Log.e(TAG, "Latency ping failed: ${pingResult.error}")
            // A failed ping returns a bare failed result with no port or error text, so the cause
            // only reaches the log.
            return PingResult(host, null, null, false)
        }
    }

     /**
      * Cancels and clears the active job. Even if that throws, the finally block still reports
      * IDLE to the current listener and then drops it.
      */
     fun reset() {
        try {
            activeTestJob?.cancel()
            activeTestJob = null
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting speed test engine", e)
        } finally {
            currentListener?.onPhaseChanged(SpeedTestPhase.IDLE)
            currentListener = null
        }
    }
}
