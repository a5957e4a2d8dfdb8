package sdk.network

import java.util.concurrent.atomic.AtomicLong
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine

class TransferWorker(
    private val download: Boolean, private val engine: SpeedTestEngine,
    private val url: String, private val hostHeader: String, private val deadlineMs: Long,
    private val byteCounter: AtomicLong, private val config: SpeedTestConfig
) {
    /**
     * The direction picks the download or upload worker; every worker shares byteCounter and
     * deadlineMs, so the runner's rates cover all workers. The runner starts the initial workers
     * and launches more whenever the thread target rises during the test.
     */
    suspend fun run() {
        if (download) engine.downloadWorker(url, hostHeader, deadlineMs, byteCounter, config)
        else engine.uploadWorker(url, hostHeader, deadlineMs, byteCounter, config)
    }
}
