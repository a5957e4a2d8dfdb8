package sdk.network

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine

class LatencySampler(
    private val phase: String, private val deadlineMs: Long,
    private val samplerActive: AtomicBoolean, private val config: SpeedTestConfig,
    private val latencyHostIp: String?, private val engine: SpeedTestEngine,
    private val samples: MutableList<Long>
) {
    suspend fun run() {
        // Samples one second in; if the deadline passed during that wait, nothing is measured.
        delay(1_000)
        if (System.currentTimeMillis() >= deadlineMs) return
        // Only the first sampler to claim the flag measures latency
        if (!samplerActive.compareAndSet(false, true)) return
        // A null latency adds nothing, so the sample list can stay empty.
        engine.getLatency(config.latencyHost, latencyHostIp)?.let { samples.add(it) }
    }
}
