/*
 * Measures throughput in one direction by running transfer workers in parallel until a shared
 * deadline. measureUpload and measureDownload differ only in the worker they hand to measureSpeed.
 * Every worker adds its bytes to one AtomicLong. measureSpeed samples that counter about every 100
 * ms, adds workers when the rate is high, and divides the bytes moved after warm-up by the time
 * elapsed after warm-up. Workers must stop on their own at the deadline, because measureSpeed
 * waits for all of them.
 */
package io.draderia.sdk

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Coroutine-based network speed test engine.
 *
 * Uses adaptive multi-threaded transfers that ramp up the number of workers
 * when the measured throughput exceeds the configured thresholds.
 */
internal class SpeedTestEngine(
    config: NormalizedSpeedTestConfig,
) {
    /**
     * Defaults: a 64 KiB buffer, a 3000 ms measured window, at most 16 workers, thresholds of 50
     * and 500 Mbit/s, 4 workers at the start, 20 MiB per upload request and a 500 ms warm-up.
     */
    private val bufferSize = config.bufferSize ?: 65536
    private val timeoutMillis = config.timeoutMillis ?: 3000L
    private val threadCount = config.tuning?.threadCount ?: 16
    private val lowSpeedThreshold = config.tuning?.lowSpeedThreshold ?: 50_000_000L
    private val highSpeedThreshold = config.tuning?.highSpeedThreshold ?: 500_000_000L
    private val initialThreads = config.tuning?.initialThreads ?: 4
    private val chunkSize = config.chunkSize ?: 20 * 1024 * 1024
    private val warmupMillis = config.warmupMillis ?: 500L

    /**
     * Workers run as children of this scope, so cancelling the caller cancels them and one failing
     * worker fails the whole measurement.
     */
    private suspend fun measureSpeed(task: (deadline: Long, bytesCounter: AtomicLong) -> Unit): ThroughputResult = coroutineScope {
        // The samples are returned with the result but do not enter the final rate.
        val speedSamples = mutableListOf<SpeedSample>()

        // All workers share this counter, and AtomicLong lets them add to it concurrently without
        // a lock.
        val bytesCounter = AtomicLong(0)
        // The deadline covers warm-up plus measurement, so with the defaults workers run about
        // 3500 ms and the measured window is about 3000 ms.
        val deadline = System.currentTimeMillis() + timeoutMillis + warmupMillis
        var currentThreadCount = initialThreads
        val jobs = mutableListOf<Job>()

        // task is a blocking call and each launch inherits the caller's dispatcher, so that
        // dispatcher decides how many workers can actually run at once.
        repeat(currentThreadCount) { _ ->
            jobs.add(launch {
                task(deadline, bytesCounter)
            })
        }

        // Let the workers run through the warm-up period before the measurement starts
        if (warmupMillis > 0) delay(warmupMillis)

        // startTime is taken after the warm-up delay, so the measured window begins here.
        val startTime = System.currentTimeMillis()
        // Bytes moved during warm-up are excluded from the final figure by subtracting this
        // baseline.
        val startBytes = bytesCounter.get()
        var lastCheckTime = startTime
        var lastCheckBytes = startBytes

        // Sample speed at regular intervals and scale threads dynamically
        while (System.currentTimeMillis() < deadline) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) break
            // Sleeping at most the remaining time keeps the last sample from running past the
            // deadline.
            delay(minOf(100, remaining))

            val now = System.currentTimeMillis()
            // The interval is measured from the previous sample. When it is zero, the sample is
            // skipped and lastCheckTime is kept, so the next sample covers both intervals.
            val elapsedMs = now - lastCheckTime
            if (elapsedMs > 0) {
                val currentBytes = bytesCounter.get()
                val intervalBytes = currentBytes - lastCheckBytes
                // Example: 1,250,000 bytes in 100 ms gives 1,250,000 × 8 × 1000 / 100 =
                // 100,000,000 bps. That is above the default low threshold, so the target becomes
                // 8.
                val instantaneousBps = (intervalBytes * 8 * 1000) / elapsedMs

                // timestampMs counts from the end of warm-up, so the first sample lands near 100.
                val sample = SpeedSample(
                    bps = instantaneousBps,
                    threadCount = currentThreadCount,
                    timestampMs = now - startTime,
                )
                speedSamples.add(sample)

                lastCheckBytes = currentBytes

                // Because the count only grows, once it reaches threadCount every later sample
                // keeps it there.
                val targetThreads = when {
                    // Example with the defaults: 600,000,000 bps exceeds the high threshold and
                    // jumps straight to 16 workers, while 30,000,000 bps keeps the current count.
                    instantaneousBps > highSpeedThreshold -> threadCount
                    // The middle step is fixed at 8, whatever initialThreads or threadCount are,
                    // and it has no effect once the count is already 8 or more.
                    instantaneousBps > lowSpeedThreshold -> 8
                    else -> currentThreadCount
                }

                // Only scale up, never down
                if (targetThreads > currentThreadCount) {
                    // The Mbps figure uses integer division and drops any fraction.
                    DraderiaLog.d("SpeedtestEngine: scaling threads $currentThreadCount → $targetThreads (${instantaneousBps / 1_000_000} Mbps)")
                    // Late workers share the original deadline and counter, so they only run for
                    // what is left of the window.
                    repeat(targetThreads - currentThreadCount) {
                        jobs.add(launch {
                            task(deadline, bytesCounter)
                        })
                    }
                    currentThreadCount = targetThreads
                }

                lastCheckTime = now
            }
        }

        // Wait for all workers to finish and measure final speed
        jobs.joinAll()

        // The elapsed time runs until the last worker returns, which can be past the deadline.
        val elapsedMs = System.currentTimeMillis() - startTime
        val totalBytes = bytesCounter.get() - startBytes
        // Example: 37,500,000 bytes over 3000 ms gives 37,500,000 × 8 × 1000 / 3000 = 100,000,000
        // bps. An elapsed time of zero or less gives 0 instead of dividing.
        val bpsSpeed = if (elapsedMs <= 0) 0L else (totalBytes * 8L * 1000L) / elapsedMs

        // The result carries the overall rate and the interval samples.
        ThroughputResult(bpsSpeed, speedSamples)
    }

    /**
     * Uploads as fast as possible to the given URL.
     */
    suspend fun measureUpload(url: String): ThroughputResult {
        // Each upload worker posts chunkSize-byte requests until the shared deadline.
        return measureSpeed { deadline, bytesCounter ->
            PayloadUploader(url, chunkSize, deadline).upload(bytesCounter)
        }
    }

    /**
     * Downloads as fast as possible from the given URL.
     */
    suspend fun measureDownload(url: String): ThroughputResult {
        // Each download worker is given bufferSize and the shared deadline.
        return measureSpeed { deadline, bytesCounter ->
            DownloadWorker(url, bufferSize, deadline).download(bytesCounter)
        }
    }
}
