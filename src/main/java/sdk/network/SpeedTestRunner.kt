package sdk.network

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import sdk.data.model.test.MeasurementPoint
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine
import sdk.network.data.remote.speedtest.SpeedTestListener

class SpeedTestRunner(
    private val engine: SpeedTestEngine, private val download: Boolean,
    private val latencyHostIp: String?, private val url: String,
    private val config: SpeedTestConfig, private val listener: SpeedTestListener?,
    private val samplerActive: AtomicBoolean, private val hostHeader: String
) {
    /**
     * Returns the trimmed-mean bps of the last window, the progress points, and the latency
     * samples.
     */
    suspend fun run(): Triple<Long, List<MeasurementPoint>, List<Long>> = coroutineScope {
        val byteCounter = AtomicLong(0)
        val startMs = System.currentTimeMillis()
        // Only uploads get a warm-up, which extends the deadline: a 2000 ms warm-up and a 10000 ms
        // duration end 12000 ms after start.
        val warmUpMs = if (download) 0L else config.warmUpMs
        val deadlineMs = startMs + warmUpMs + config.durationMs
        var threadCount = config.initialThreadCount
        val pointsList = Collections.synchronizedList(mutableListOf<MeasurementPoint>())
        val jobs = mutableListOf<Job>()
        val bwHistory = mutableListOf<Long>()
        // Number of samples kept for the moving bandwidth average (about two seconds)
        val avgWindow = (2000 / config.updateIntervalMs).toInt().coerceAtLeast(1)
        val latencySamples = Collections.synchronizedList(mutableListOf<Long>())

        val latencySampler = launch(Dispatchers.IO) {
            LatencySampler(
                if (download) "DOWNLOAD" else "UPLOAD",
                deadlineMs, samplerActive, config, latencyHostIp, engine, latencySamples
            ).run()
        }

        repeat(threadCount) {
            jobs.add(launch(Dispatchers.IO) {
                TransferWorker(
                    download, engine, url, hostHeader, deadlineMs,
                    byteCounter, config
                ).run()
            })
        }
        if (warmUpMs > 0) {
            delay(warmUpMs)
        }
        // Bytes sent during the warm-up are excluded, because prevBytes is read after it.
        val baselineMs = System.currentTimeMillis()
        var prevTime = baselineMs
        var prevBytes = byteCounter.get()

        while (true) {
            if (System.currentTimeMillis() >= deadlineMs) break
            var sleepMs = deadlineMs - System.currentTimeMillis()
            if (sleepMs <= 0) break
            // Clamping to the remaining time makes the last sample land on the deadline.
            if (sleepMs >= config.updateIntervalMs) sleepMs = config.updateIntervalMs
            delay(sleepMs)

            val now = System.currentTimeMillis()
            val curBytes = byteCounter.get()
            val dt = (now - prevTime) / 1000.0
            val db = curBytes - prevBytes
            if (dt > 0) {
                // Bits per second: 500000 bytes over 0.25 s gives 16000000.
                bwHistory.add((db * 8 / dt).toLong())
                if (bwHistory.size > avgWindow) bwHistory.removeAt(0)
                val bps = engine.calculateTrimmedMean(bwHistory)
                // Progress counts from after the warm-up, while point times count from startMs.
                val elapsed = (now - baselineMs).toFloat() / config.durationMs
                val progress = elapsed.coerceIn(0f, 1f)
                if (download) listener?.onDownloadProgress(bps, progress)
                else listener?.onUploadProgress(bps, progress)
                pointsList.add(MeasurementPoint(now - startMs, bps, threadCount))

                val target = engine.calculateThreadTarget(bps, threadCount, config)
                // The thread count only grows; a lower target is ignored.
                if (target > threadCount) {
                    repeat(target - threadCount) {
                        jobs.add(launch(Dispatchers.IO) {
                            TransferWorker(
                                download, engine, url, hostHeader, deadlineMs,
                                byteCounter, config
                            ).run()
                        })
                    }
                    threadCount = target
                }
            }
            prevTime = now
            prevBytes = curBytes
        }
        // All workers and the sampler must finish before the final mean is taken.
        jobs.joinAll()
        latencySampler.join()

        val meanBps = engine.calculateTrimmedMean(bwHistory)
        Triple(meanBps, pointsList, latencySamples)
    }
}
