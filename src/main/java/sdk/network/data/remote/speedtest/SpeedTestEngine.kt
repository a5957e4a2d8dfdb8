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
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.ping.PingClient
import sdk.network.repository.collectors.location.LocationCollector

class SpeedTestEngine(
    private val identityManager: IdentityManager,
    private val dbHelper: CrowdDatabaseHelper,
    private val collectionManager: CollectionManager,
    private val hiveApi: HiveApi,
    private val usageCollector: StandbyMonitor,
    private val permissionCollector: PermissionCollector,
    private val trueTimeCollector: TrueTimeProvider,
    private val systemInfoCollector: SystemInfoCollector,
    private val locationCollector: LocationCollector
) {
    companion object {
        private const val TAG = "SpeedTestEngine"
        private const val LATENCY_DELAY = 1000

        @Volatile
        private var instance: SpeedTestEngine? = null
    }

    private var activeTestJob: Job? = null
    private var currentListener: SpeedTestListener? = null

    /**
     * Exécute un test complet en utilisant la configuration distante.
     */
    suspend fun runFullTest(listener: SpeedTestListener? = null): SpeedTestResult {
        // Throws when RemoteConfig has no speed test config yet.
        val dynamicConfig = RemoteConfig.getConfig()?.speedTestConfig
            ?: throw IllegalStateException("SpeedTestConfig is not available. Ensure RemoteConfig has been fetched.")

        return internalRunFullTest(dynamicConfig, TestOrigin.FOREGROUND, listener)
    }


    private suspend fun internalRunFullTest(config: SpeedTestConfig, origin: TestOrigin, listener: SpeedTestListener? = null): SpeedTestResult = withContext(Dispatchers.IO) {
        // Start snapshots are taken before the timeout starts, so they are not counted against it.
        val wiFiSnapshotStart = WiFiCollector().collect()
        val mobileSnapshotStart = MobileCollector().collect()
        val connectivityTypeStart = ConnectivityDomainDetector().detect()

        val isLatencyExecuted = AtomicBoolean(false)
        var latencyHostIp: String? = null


        val urlParts = config.downloadUrl.split("/")
        val host = urlParts.getOrNull(2) ?: ""

        try {
            activeTestJob?.cancel()
            // Any earlier run is cancelled before this run's job is recorded, so reset() cancels
            // the newest test.
            activeTestJob = coroutineContext[Job]

            currentListener = listener

            // The timeout covers the throughput phases, snapshots and persistence. On expiry, the
            // cancellation exception goes through the generic catch below: it is reported to the
            // listener and rethrown.
            val result = withTimeout(config.testTimeoutSeconds * 1000L) {
                val resultBuilder = SpeedTestResultBuilder()
                val locationsResolved = AtomicBoolean(false)


                launch {
                    var latency = -1L
                    var error: String? = null
                    for (attempt in 1..3) {
                        try {
                            latencyHostIp = resolveLatencyHostIp(config.latencyHost)
                            latency = getLatency(config.latencyHost, latencyHostIp)
                            break
                        } catch (e: UnknownHostException) {
                            error = "Latency host unreachable (attempt $attempt): ${e.message}"
                        } catch (e: java.net.SocketTimeoutException) {
                            error = "Latency ping timeout (attempt $attempt): ${e.message}"
                        } catch (e: Exception) {
                            error = "Latency ping failed (attempt $attempt): ${e.message}"
                        }
                        if (attempt < 3) kotlinx.coroutines.delay(2000L)
                    }
                    if (latency == -1L && error != null) {

                        listener?.onError(error)
                        // cancel() only marks this child cancelled and does not throw here, so the
                        // flag below is still set and the throughput phases stop waiting.
                        cancel()
                    }

                    // Both throughput phases poll this flag every LATENCY_DELAY ms before they
                    // start measuring.
                    isLatencyExecuted.set(true)

                }





                launch {
                    try {
                        getServerLocation(config.downloadUrl)
                        locationsResolved.set(true)
                    } catch (e: Exception) {
                        // The flag is set on failure too, so the coroutine that adds download
                        // stats does not wait forever.
                        locationsResolved.set(true)
                    }

                }

                // This relays throughput points to the listener every 500 ms, sending only the
                // points added since the last poll. It exits once the phase is FINISHED, and the
                // enclosing block cannot return until it does.
                launch {
                    var lastDownloadPointsCount = 0
                    var lastUploadPointsCount = 0

                    while (true) {
                        val currentPhase = resultBuilder.getCurrentPhase()
                        if (currentPhase == TrackResult.FINISHED) break

                        val currentResult = resultBuilder.buildResult(isLatencyExecuted.get()).speedTestResult

                        if (currentPhase == TrackResult.DOWNLOAD) {
                            if (!currentResult.downloadSpeeds.isNullOrEmpty() && currentResult.downloadSpeeds.size > lastDownloadPointsCount) {
                                val newPoints = currentResult.downloadSpeeds.drop(lastDownloadPointsCount)
                                newPoints.forEach { point ->
                                    listener?.onThroughputReceived(point)
                                }
                                lastDownloadPointsCount = currentResult.downloadSpeeds.size

                            }
                        } else if (currentPhase == TrackResult.UPLOAD) {
                            if (!currentResult.uploadSpeeds.isNullOrEmpty() && currentResult.uploadSpeeds.size > lastUploadPointsCount) {
                                val newPoints = currentResult.uploadSpeeds.drop(lastUploadPointsCount)
                                newPoints.forEach { point ->
                                    listener?.onThroughputReceived(point)
                                }
                                lastUploadPointsCount = currentResult.uploadSpeeds.size

                            }
                        }
                        kotlinx.coroutines.delay(500)
                    }
                }



                resultBuilder.setCurrentPhase(TrackResult.DOWNLOAD)
                listener?.onPhaseChanged(SpeedTestPhase.DOWNLOADING)

                val downloadResult = runThroughputPhase(
                    isDownload = true,
                    targetUrl = config.downloadUrl,
                    hostHeader = host,
                    config = config,
                    listener = listener,
                    isLatencyExecuted = isLatencyExecuted,
                    latencyResolvedIp = latencyHostIp
                )
                val (downloadAvg, downloadPoints, downloadSlices) = downloadResult

                // Download stats are added only after the server location lookup has finished,
                // successfully or not.
                launch {
                    while (!locationsResolved.get()) {
                        delay(500)
                    }
                    resultBuilder.addDownloadStats(downloadAvg, downloadPoints, downloadSlices)
                }

                resultBuilder.setCurrentPhase(TrackResult.UPLOAD)
                listener?.onPhaseChanged(SpeedTestPhase.UPLOADING)

                val uploadResult = runThroughputPhase(
                    isDownload = false,
                    targetUrl = config.uploadUrl,
                    hostHeader = host,
                    config = config,
                    listener = listener,
                    isLatencyExecuted = isLatencyExecuted,
                    latencyResolvedIp = latencyHostIp
                )
                val (uploadAvg, uploadPoints, uploadSlices) = uploadResult

                launch {
                    resultBuilder.addUploadStats(uploadAvg, uploadPoints, uploadSlices)
                }

                val finalResult = resultBuilder.buildResult(isLatencyExecuted.get()).speedTestResult
                val mobileSnapshotEnd = MobileCollector().collect()
                val wiFiSnapshotEnd = WiFiCollector().collect()
                val ispNetworkInfoEnd = NetworkCollector().collect()
                var connectivityTypeEnd = ConnectivityDomainDetector().detect()


                val standbyBucket = usageCollector.getStandbyBucket()

                // The host is resolved again here, and a null IP skips the location lookup.
                val ipServer = resolveLatencyHostIp(config.latencyHost)
                val locationSnapshot = ipServer?.let { locationCollector.getLocationFromApi(it, config.locationApiKey) }

                delay(100)


                persistResult(
                    finalResult,
                    ispNetworkInfoEnd,
                    connectivityTypeStart,
                    connectivityTypeEnd,
                    wiFiSnapshotStart,
                    wiFiSnapshotEnd,
                    mobileSnapshotStart,
                    mobileSnapshotEnd,
                    origin = origin,
                    standbyBucket = standbyBucket,
                    locationSnapshot = locationSnapshot,
                    downloadUrl = config.uploadUrl
                )

                listener?.onPhaseChanged(SpeedTestPhase.FINISHED)
                listener?.onTestResult(finalResult)

                // Setting FINISHED ends the relay loop above, which lets withTimeout complete.
                with(resultBuilder) { setCurrentPhase(TrackResult.FINISHED) }

                finalResult
            }

            return@withContext result

        } catch (e: java.net.UnknownHostException) {
            Log.e(TAG, "DNS resolution failed during test", e)
            listener?.onError("DNS resolution failed: ${e.message}")
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Speed Test exception: ${e.message}", e)
            listener?.onError(e.message ?: "Unknown error")
            throw e
        } finally {
            // The IDLE callback comes from here only while a job is recorded. reset() clears
            // activeTestJob and sends IDLE itself.
            if (activeTestJob != null) {
                listener?.onPhaseChanged(SpeedTestPhase.IDLE)
                currentListener = null
            }
        }
    }

    /**
     * Exécute un test complet avec une configuration personnalisée.
     */
    internal suspend fun runFullTest(config: SpeedTestConfig, origin: TestOrigin, listener: SpeedTestListener? = null): SpeedTestResult {
        return internalRunFullTest(config, origin, listener)
    }

    /**
     * This is the TCP connect time to port 443 with a 2 s timeout, using the hostname when no IP
     * is given. It returns -1 on any failure instead of throwing.
     */
    suspend fun getLatency(latencyHost: String, resolvedIp: String?): Long = withContext(Dispatchers.IO) {
        try {
            val start = System.currentTimeMillis()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(resolvedIp ?: latencyHost, 443), 2000)
            }
            val latency = System.currentTimeMillis() - start
            return@withContext latency
        } catch (e: Exception) {
            return@withContext -1L
        }
    }

    /**
     * Returns null when resolution fails or yields an empty address.
     */
    suspend fun resolveLatencyHostIp(latencyHost: String): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            val ip = InetAddress.getByName(latencyHost).hostAddress
            if (ip.isNullOrEmpty()) null else ip
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the trimmed-mean bps, the timed points and the raw per-interval slices.
     */
    suspend fun runThroughputPhase(
        isDownload: Boolean,
        targetUrl: String,
        hostHeader: String,
        config: SpeedTestConfig,
        listener: SpeedTestListener?,
        isLatencyExecuted: AtomicBoolean,

        latencyResolvedIp: String?
    ): Triple<Long, List<MeasurementPoint>, List<Long>> = coroutineScope {
        // Throughput is measured only once the latency probe has completed
        while (!isLatencyExecuted.get()) {
            delay(LATENCY_DELAY.toLong())
        }

        val counter = AtomicLong(0L)
        val points = mutableListOf<MeasurementPoint>()
        val slices = mutableListOf<Long>()
        val phase = if (isDownload) SpeedTestPhase.DOWNLOADING else SpeedTestPhase.UPLOADING
        // Workers connect to the resolved IP while keeping the original host in the Host header
        val workerUrl = latencyResolvedIp?.let { ip -> targetUrl.replaceFirst(hostHeader, ip) } ?: targetUrl

        val startMs = System.currentTimeMillis()
        val deadlineMs = startMs + config.phaseDurationMs
        var threadCount = 0

        fun launchWorkers(target: Int) {
            // When target is at or below threadCount, repeat runs zero times. Workers are only
            // ever added, never stopped, before the deadline.
            repeat(target - threadCount) {
                launch {
                    if (isDownload) {
                        downloadWorker(workerUrl, hostHeader, deadlineMs, counter, config)
                    } else {
                        uploadWorker(workerUrl, hostHeader, deadlineMs, counter, config)
                    }
                }
            }
            if (target > threadCount) threadCount = target
        }

        launchWorkers(1)

        var lastBytes = 0L
        var lastMs = startMs
        while (System.currentTimeMillis() < deadlineMs) {
            delay(config.sampleIntervalMs)
            val now = System.currentTimeMillis()
            val bytes = counter.get()
            val elapsedMs = now - lastMs
            if (elapsedMs > 0) {
                // Bits per second over the last interval. For example, 1,250,000 new bytes in 500
                // ms gives 1,250,000 * 8 * 1000 / 500 = 20,000,000 bps.
                val bps = (bytes - lastBytes) * 8 * 1000 / elapsedMs
                slices.add(bps)
                points.add(MeasurementPoint(now - startMs, bps))
                launchWorkers(calculateThreadTarget(bps, threadCount, config))
            }
            // The progress fraction is capped at 1, because the last delay can end past the
            // deadline.
            listener?.onProgressUpdate(phase, ((now - startMs).toFloat() / config.phaseDurationMs).coerceAtMost(1f))
            lastBytes = bytes
            lastMs = now
        }

        Triple(calculateTrimmedMean(slices), points, slices)
    }

    /**
     * Returns null on any failure, including a body Gson cannot parse. Both timeouts are 5 s.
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
            connection?.disconnect()
        }
    }

    @Suppress("LongParameterList")
    suspend fun persistResult(
        result: SpeedTestResult,
        ispNetworkInfo: NetworkInfo,
        connectivityTypeStart: ConnectivityType,
        connectivityTypeEnd: ConnectivityType,
        wiFiSnapshotStart: WiFiSnapshot,
        wiFiSnapshotEnd: WiFiSnapshot,
        mobileSnapshotStart: MobileSnapshot,
        mobileSnapshotEnd: MobileSnapshot,
        origin: TestOrigin,
        standbyBucket: StandbyBucket,
        locationSnapshot: LocationSnapshot?,
        downloadUrl: String
    ) {
        try {
            val trueTimeSample = trueTimeCollector.getTrueTime()
            val deviceId = identityManager.getInstanceId()
            val permissionInfo = permissionCollector.collectPermissions()
            val systemInfo: SystemInfo = systemInfoCollector.collectSystemInfo()
            val appPackageName = systemInfoCollector.collectGeneralInfo().appPackageName

            val isDeviceInteractive = usageCollector.isDeviceInteractive()
            val serverNode = getServerLocation(downloadUrl)
            val payload = SpeedTestSample(
                deviceId = deviceId,
                trueTime = trueTimeSample,
                standbyBucket = standbyBucket,
                permissionInfo = permissionInfo,
                appPackageName = appPackageName,
                isDeviceInteractive = isDeviceInteractive,
                systemInfo = systemInfo,
                speedTestResult = result,
                ispStart = ispNetworkInfo,
                connectivityTypeStart = connectivityTypeStart,
                connectivityTypeEnd = connectivityTypeEnd,
                wiFiSnapshotStart = wiFiSnapshotStart,
                wiFiSnapshotEnd = wiFiSnapshotEnd,
                mobileSnapshotStart = mobileSnapshotStart,
                mobileSnapshotEnd = mobileSnapshotEnd,
                locationSnapshot = locationSnapshot,
                measurementOrigin = origin,
                serverNode = serverNode,

                )
            // Persistence failures are only logged, so the result is still delivered to the
            // listener afterwards.
            dbHelper.insertMeasurement(MeasurementType.SPEED_TEST, payload)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist speed test result", e)
        }
    }

    fun deriveNodeUrl(downloadUrl: String): URL {
        val baseUrl = URL(downloadUrl)
        return URL(baseUrl.protocol, baseUrl.host, baseUrl.port, "/node")
    }

    /**
     * This is created once on first upload and only read by all upload workers.
     */
    private val randomUploadBuffer: ByteArray by lazy {
        ByteArray(1024 * 1024).apply { Random.nextBytes(this) }
    }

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
                // After the host is swapped for an IP, the certificate is checked against the
                // original host name rather than the IP in the URL.
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostHeader, session)
                }
            }
            applyStandardConfiguration(connection, hostHeader)
            connection.setRequestProperty("Accept", "*/*")

            connection.inputStream.use { inputStream ->
                val buffer = ByteArray(config.bufferSize)
                // The deadline is checked only between reads, so a blocked read can overrun it by
                // up to the 5 s read timeout.
                while (System.currentTimeMillis() < deadlineMs) {
                    val bytesRead = inputStream.read(buffer)
                    // If the server ends the body early, this worker stops before the deadline.
                    if (bytesRead == -1) break
                    counter.addAndGet(bytesRead.toLong())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download worker failed: ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }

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
            // A fixed-length streaming mode lets the body be sent without being buffered in
            // memory. The loop stops at the deadline, not at this length.
            connection.setFixedLengthStreamingMode(1024 * 1024 * 1024)
            applyStandardConfiguration(connection, hostHeader)

            connection.setRequestProperty("Content-Type", "application/octet-stream")

            connection.outputStream.use { outputStream ->
                var offset = 0
                while (System.currentTimeMillis() < deadlineMs) {
                    outputStream.write(randomUploadBuffer, offset, config.bufferSize)
                    counter.addAndGet(config.bufferSize.toLong())
                    // The offset wraps modulo (buffer size minus bufferSize), so offset plus
                    // bufferSize never passes the end of the 1 MiB buffer. For example, with
                    // bufferSize 65536 the modulus is 983040, and offsets run 0, 65536, … 917504,
                    // then back to 0. bufferSize must be below 1 MiB, because an equal value makes
                    // the modulus zero.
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

    fun calculateTrimmedMean(slices: List<Long>): Long {
        // With fewer than 5 slices this is a plain average, and an empty list gives 0.
        if (slices.size < 5) return slices.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0
        val sorted = slices.sorted()
        // Only the lowest 10% (rounded down) is dropped. For example, 12 slices give a cutoff of
        // 1, and the other 11 are averaged. With 9 slices the cutoff is 0 and nothing is dropped.
        val cutoff = (sorted.size * 0.1).toInt()
        return sorted.subList(cutoff, sorted.size).average().toLong()
    }

    fun calculateThreadTarget(currentBps: Long, currentThreads: Int, config: SpeedTestConfig): Int {
        return when {
            // Crossing the high threshold asks for 16 workers. The medium threshold caps the count
            // at 8. Otherwise the current count is kept.
            currentBps > config.thresholdHighBps && currentThreads < config.maxThreadCount -> 16
            currentBps > config.thresholdMediumBps && currentThreads < 8 -> 8
            else -> currentThreads
        }
    }

    fun measureLatency(host: String, resolvedIp: String?): PingResult {

        // Without an IP, no ping is attempted and a failed result is returned.
        if (resolvedIp == null) {
            return PingResult(
                host,
                null,
                443,
                false,
                error = "Latency host DNS resolution failed",
            )
        }

        val pingClient = PingClient()
        val pingResult = pingClient.performMultipleTcpPings(host, resolvedIp, 443, 5, 2000)
        if (pingResult.success) {
            return pingResult
        } else {
            // The failed result returned below carries no error text; the cause is only in the
            // log.
            Log.e(TAG, "Latency ping failed: ${pingResult.error}")
            return PingResult(host, null, null, false)
        }
    }

     /**
      * This cancels any running test and sends IDLE to the last listener. When no listener is
      * stored, nothing is called.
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
