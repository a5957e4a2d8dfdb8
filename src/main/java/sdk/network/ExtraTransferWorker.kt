package sdk.network

import java.util.concurrent.atomic.AtomicLong
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine

class ExtraTransferWorker(
    private val download: Boolean, private val engine: SpeedTestEngine,
    private val url: String, private val hostHeader: String, private val deadlineMs: Long,
    private val byteCounter: AtomicLong, private val config: SpeedTestConfig
) {
    /**
     * Same dispatch as the initial workers; the runner launches these whenever the thread target
     * rises during the test.
     */
    suspend fun run() {
        if (download) engine.downloadWorker(url, hostHeader, deadlineMs, byteCounter, config)
        else engine.uploadWorker(url, hostHeader, deadlineMs, byteCounter, config)
    }
}
