/*
 * Runs one speed test from start to finish as a suspending sequence. It first takes snapshots of
 * location, privacy settings, connectivity, WiFi and mobile state. It then resolves the download
 * host over DNS-over-HTTPS, measures latency, and runs the download and then the upload throughput
 * phase through the engine, reporting each phase to the optional listener. DNS or latency failures
 * return an early failed result, and any other exception returns a different failed result.
 * Otherwise the state is captured again, and the result is persisted and reported only if the
 * connectivity type did not change and the status is not FAILED.
 */
package sdk.network

import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import sdk.data.enums.TestOrigin
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.data.model.test.SpeedTestResult
import sdk.data.model.test.ThroughputStatus
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.doh.DnsOverHttpClient
import sdk.network.data.remote.model.PrivacyConfig
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine
import sdk.network.data.remote.speedtest.SpeedTestListener
import sdk.network.data.remote.speedtest.SpeedTestPhase

/**
 * Holds the inputs for a test; run reads from and writes to shared fields on the engine, whose
 * activeTestJob and currentListener are set while a run is in progress.
 */
class SpeedTestRunCoroutine(
    private val engine: SpeedTestEngine,
    private val config: SpeedTestConfig,
    private val origin: TestOrigin,
    private val listener: SpeedTestListener?
) {
    suspend fun run(): SpeedTestResult? {
        // One flag per throughput phase, each starting false and handed only to its own
        // runThroughputPhase call.
        val downloadSamplerActive = AtomicBoolean(false)
        val uploadSamplerActive = AtomicBoolean(false)
        // Publishes the calling coroutine's Job, which is null if the context has none, and the
        // listener on the engine; the finally block clears both on every exit path.
        engine.activeTestJob = currentCoroutineContext()[Job]
        engine.currentListener = listener
        listener?.onPhaseChanged(SpeedTestPhase.IDLE)

        // Phase 0: Location
        val locationSnapshot = engine.locationCollector.locationSnapshot

        // Privacy config from RemoteConfig, defaults if unavailable
        val privacyConfig = RemoteConfig.config?.privacyConfig
            ?: PrivacyConfig()

        // Collect initial connectivity + network snapshots
        val startConn = try {
            // A failure to read connectivity does not abort the test; it counts as NONE, which is
            // later compared against the end type.
            engine.collectionManager.getConnectivityInfo()
        } catch (e: Exception) {
            ConnectivityInfo(ConnectivityType.NONE)
        }
        val wifiBefore = engine.collectionManager.collectWiFiInfo()
        val mobileBefore = engine.collectionManager.collectMobileSnapshot()

        // Fetch network info (only for WiFi connections)
        val networkInfo = if (startConn.type == ConnectivityType.WIFI) {
            // The empty lambda is passed as the callback argument; a null info stays null, and a
            // non-null one is masked according to privacyConfig before being kept.
            NetworkInfoFetcher.fetchNetworkInfo { }.let { info ->
                info?.let { IpMasker.maskIpAddress(it, privacyConfig) }
            }
        } else {
            null
        }

        // URL parsing sits inside the try, so a malformed download or upload URL ends in the
        // generic failure result below.
        try {
            val parsedDownloadUrl = URL(config.downloadUrl)
            val parsedUploadUrl = URL(config.uploadUrl)
            val downloadHost = parsedDownloadUrl.host

            // DNS Resolution
            val dnsClient = DnsOverHttpClient()
            // Only the download host is resolved here; the result gates the test and is kept as
            // dnsMetrics in the final result.
            val dnsResult = withContext(Dispatchers.IO) { dnsClient.resolve(downloadHost) }
            if (!dnsResult.success) {
                listener?.onPhaseChanged(SpeedTestPhase.ERROR)
                // DNS failure reports zeros with DNS_FAILED status, unlike a latency failure,
                // which reports latencyMs -1 and a null status.
                return SpeedTestResult(
                    latencyMs = 0L,
                    jitterMs = 0L,
                    downloadBps = 0L,
                    uploadBps = 0L,
                    isSuccess = false,
                    throughputStatus = ThroughputStatus.DNS_FAILED,
                    downloadSeries = emptyList(),
                    uploadSeries = emptyList(),
                    latencies = emptyList()
                )
            }

            // Throws CancellationException if the coroutine was cancelled, which the catch below
            // rethrows, so no further phase starts.
            currentCoroutineContext().ensureActive()

            // Latency Measurement
            val latencyHostIp = engine.resolveLatencyHostIp(config.latencyHost)
            listener?.onPhaseChanged(SpeedTestPhase.LATENCY)
            val pingResult = engine.measureLatency(config.latencyHost, latencyHostIp)
            if (!pingResult.success) {
                listener?.onPhaseChanged(SpeedTestPhase.ERROR)
                return SpeedTestResult(
                    latencyMs = -1L,
                    jitterMs = 0L,
                    downloadBps = 0L,
                    uploadBps = 0L,
                    isSuccess = false,
                    throughputStatus = null,
                    downloadSeries = emptyList(),
                    uploadSeries = emptyList(),
                    latencies = emptyList()
                )
            }

            currentCoroutineContext().ensureActive()

            // Download Phase
            listener?.onPhaseChanged(SpeedTestPhase.DOWNLOAD)
            var downloadInfo = engine.runThroughputPhase(
                isDownload = true,
                url = config.downloadUrl,
                host = downloadHost,
                config = config,
                listener = listener,
                samplerActive = downloadSamplerActive,
                latencyHostIp = latencyHostIp
            )
            // The Triple holds the rate in bits per second, the sample series and the settling
            // values, which are stored as dlTcpLatencies.
            var downloadBps = downloadInfo.first
            val downloadSamples = downloadInfo.second
            val downloadSettling = downloadInfo.third

            currentCoroutineContext().ensureActive()

            // Upload Phase
            listener?.onPhaseChanged(SpeedTestPhase.UPLOAD)
            val uploadHost = parsedUploadUrl.host
            var uploadInfo = engine.runThroughputPhase(
                isDownload = false,
                url = config.uploadUrl,
                host = uploadHost,
                config = config,
                listener = listener,
                samplerActive = uploadSamplerActive,
                latencyHostIp = latencyHostIp
            )
            var uploadBps = uploadInfo.first
            val uploadSamples = uploadInfo.second
            val uploadSettling = uploadInfo.third

            // Collect final connectivity + network snapshots
            val endConn = try {
                engine.collectionManager.getConnectivityInfo()
            } catch (e: Exception) {
                ConnectivityInfo(ConnectivityType.NONE)
            }
            val wifiAfter = engine.collectionManager.collectWiFiInfo()
            val mobileAfter = engine.collectionManager.collectMobileSnapshot()

            // For example, downloadBps 50000000 and uploadBps 0 give DOWNLOAD_ONLY, and the result
            // still counts as isSuccess true.
            val bothSucceeded = downloadBps > 0L && uploadBps > 0L
            val finalStatus = when {
                bothSucceeded -> ThroughputStatus.BOTH_SUCCESS
                downloadBps > 0L -> ThroughputStatus.DOWNLOAD_ONLY
                uploadBps > 0L -> ThroughputStatus.UPLOAD_ONLY
                else -> ThroughputStatus.FAILED
            }

            // Compute standby bucket for test context
            val standbyBucket = engine.usageCollector.standbyBucket

            val result = SpeedTestResult(
                latencyMs = pingResult.avgMs,
                jitterMs = pingResult.jitterMs,
                downloadBps = downloadBps,
                uploadBps = uploadBps,
                isSuccess = finalStatus != ThroughputStatus.FAILED,
                throughputStatus = finalStatus,
                downloadSeries = downloadSamples,
                uploadSeries = uploadSamples,
                dnsMetrics = dnsResult,
                latencies = pingResult.latencies,
                dlTcpLatencies = downloadSettling,
                ulTcpLatencies = uploadSettling
            )

            // A connectivity transition during the test discards the result
            if (startConn.type != endConn.type) {
                // For example, a test that starts on WIFI and ends with NONE returns null: nothing
                // is persisted and the listener gets neither COMPLETED nor onTestFinished.
                return null
            }
            // A failed throughput result is returned without being persisted
            if (result.throughputStatus == ThroughputStatus.FAILED) {
                // The listener gets neither COMPLETED nor onTestFinished for a FAILED result.
                return result
            }
            // networkInfo is non-null only when the test started on WiFi; the before and after
            // snapshots are stored together so a change within the same connectivity type is
            // recorded.
            engine.persistResult(
                result, networkInfo, startConn.type, endConn.type,
                wifiBefore, wifiAfter, mobileBefore, mobileAfter,
                origin, standbyBucket, locationSnapshot, config.downloadUrl
            )

            listener?.onPhaseChanged(SpeedTestPhase.COMPLETED)
            listener?.onTestFinished(result)
            return result
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates to the caller instead of being turned into a
            // failure result by the next catch.
            throw e
        } catch (e: Exception) {
            // Unlike the DNS and latency failures, this path does not send ERROR to the listener,
            // and it reports both latencyMs and jitterMs as -1.
            return SpeedTestResult(
                latencyMs = -1L,
                jitterMs = -1L,
                downloadBps = 0L,
                uploadBps = 0L,
                isSuccess = false,
                throughputStatus = null,
                downloadSeries = emptyList(),
                uploadSeries = emptyList(),
                latencies = emptyList()
            )
        } finally {
            // Runs after early returns, exceptions and cancellation alike, so the engine never
            // keeps this run's job or listener.
            engine.activeTestJob = null
            engine.currentListener = null
        }
    }
}
