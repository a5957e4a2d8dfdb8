/*
 * The speed test phases and the callbacks that report them. A runner reports each phase change,
 * download and upload throughput with a progress value, and the final result. The empty default
 * bodies make every callback optional.
 */
package sdk.network.data.remote.speedtest

import sdk.data.model.test.SpeedTestResult

/** Phases of a full speed test, in order; ERROR ends a failed one. */
enum class SpeedTestPhase {
    IDLE,
    LATENCY,
    DOWNLOAD,
    UPLOAD,
    COMPLETED,
    ERROR
}

/** Progress of a speed test; a host implements what it needs. */
interface SpeedTestListener {
    fun onPhaseChanged(phase: SpeedTestPhase) {}

    fun onTestFinished(result: SpeedTestResult) {}

    fun onDownloadProgress(bps: Long, progress: Float) {}

    fun onUploadProgress(bps: Long, progress: Float) {}
}
