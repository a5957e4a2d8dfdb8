/*
 * Runs one speed test and turns it into a record. SpeedMeasurer first times five TCP connects to
 * the download host, then has SpeedTestEngine measure download and then upload, one after the
 * other. SpeedTestRecordBuilder places the result and a location into a SPEEDTEST record.
 */
package io.draderia.sdk

import android.content.Context
import android.location.Location
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.math.abs

/** One throughput sample: the rate over the last interval, the workers running, ms since start. */
data class SpeedSample(val bps: Long, val threadCount: Int, val timestampMs: Long)

internal data class SpeedMeasurement(
    val downloadBps: Long,
    val uploadBps: Long,
    val latencyMs: Long?,
    val jitterMs: Long?,
)

/**
 * Latency and jitter from TCP connects to the download host, then download and upload through
 * [SpeedTestEngine].
 */
internal class SpeedMeasurer(private val config: NormalizedSpeedTestConfig) {

    suspend fun measure(): SpeedMeasurement {
        val probes = probeLatency()
        val engine = SpeedTestEngine(config)
        // Download and upload run one after the other and never overlap. An exception from either
        // propagates out of measure.
        val download = engine.measureDownload(config.downloadUrl)
        val upload = engine.measureUpload(config.uploadUrl)
        // Example: probes of 20, 30 and 25 ms give latency 25 and jitter (10 + 5) / 2 = 7.5,
        // truncated to 7. A single probe gives a latency but null jitter.
        return SpeedMeasurement(
            downloadBps = download.bps,
            uploadBps = upload.bps,
            latencyMs = probes.takeIf { it.isNotEmpty() }?.average()?.toLong(),
            // Mean difference between consecutive probes
            jitterMs = probes.zipWithNext { a, b -> abs(b - a) }.takeIf { it.isNotEmpty() }?.average()?.toLong(),
        )
    }

    /** Failed probes are left out. */
    private fun probeLatency(): List<Long> {
        val url = URL(config.downloadUrl)
        // URL.port is -1 when the URL names no port, so the scheme's default is used, such as 443
        // for https.
        val port = if (url.port != -1) url.port else url.defaultPort
        return (1..PROBES).mapNotNull {
            val socket = Socket()
            // The clock starts before the address is built inside connect's argument, so each
            // figure includes the DNS lookup of the host as well as the TCP handshake.
            val start = System.nanoTime()
            // A connect that fails or takes longer than 2000 ms becomes null and is dropped by
            // mapNotNull. closeQuietly is called either way.
            runCatching { socket.connect(InetSocketAddress(url.host, port), 2000) }
                .map { (System.nanoTime() - start) / 1_000_000 }
                .also { socket.closeQuietly() }
                .getOrNull()
        }
    }

    private companion object {
        const val PROBES = 5
    }
}

internal object SpeedTestRecordBuilder {
    /** A presence record of this moment, typed SPEEDTEST, with the location and the result. */
    suspend fun build(context: Context, location: Location, result: SpeedMeasurement): DataRecord =
        DataRecordBuilder.buildRecord(context).copy(
            type = TestType.SPEEDTEST,
            location = DeviceLocation(location.latitude, location.longitude),
            speedtest = SpeedtestResult(result.downloadBps, result.uploadBps, result.latencyMs, result.jitterMs),
        )
}
