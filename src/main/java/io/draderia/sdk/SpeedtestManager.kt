/*
 * Runs a network speed test at most once at a time and stores the result as a record. tryRunTest
 * resolves the speedtest config and checks interval, screen state and quota. runTestSuspending
 * then takes the run guard, measures on the IO dispatcher and stores a record only if the
 * connectivity transport is unchanged. Any Throwable is logged and reported as false.
 */
package io.draderia.sdk

import android.content.Context
import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Speed test orchestrator.
 * Thread-safe: prevents concurrent executions.
 */
object SpeedtestManager {

  private val runGuard = RunGuard()

  /**
   * Attempt to run speed test (suspends until complete).
   * Returns false if skipped (already running, no config, interval not reached, screen off,
   * quota exceeded) or if the test failed.
   */
  suspend fun tryRunTest(context: Context, location: Location): Boolean {
    // This is only an early exit; the real exclusion is tryAcquire in runTestSuspending, because
    // another caller can start between the two checks.
    if (runGuard.isRunning()) {
      DraderiaLog.d("SpeedtestManager: already running, skipping")
      return false
    }

    return try {
      // A missing registry config, a missing speedtest section or a null from the normalizer each
      // ends the attempt with false.
      val config = resolveConfig() ?: return false
      if (!shouldRun(context, config)) return false
      runTestSuspending(context, config, location)
    } catch (err: Throwable) {
      DraderiaLog.e("SpeedtestManager: speed test failed", err)
      false
    }
  }

  val isRunning: Boolean get() = runGuard.isRunning()

  // ---------------------------------------------------------------------------
  // Internal
  // ---------------------------------------------------------------------------

  private suspend fun runTestSuspending(
    context: Context,
    config: NormalizedSpeedTestConfig,
    location: Location,
  ): Boolean {
    // This runs before the guard is taken, so a caller that loses the race still performs the
    // fetch.
    TrueTimeClock.fetchTrueTime()

    if (!runGuard.tryAcquire()) {
      DraderiaLog.d("SpeedtestManager: already running, skipping")
      return false
    }
    DraderiaLog.i("SpeedtestManager: running speed test")

    return try {
      val startTransport = ConnectivityTracker.transport
      val result = measureSpeedOnIo(config)

      // Only save if network unchanged during test
      val currentTransport = ConnectivityTracker.transport
      if (currentTransport == startTransport) {
        val record = SpeedTestRecordBuilder.build(context, location, result)
        RecordManager.storeRecord(context, record)
      } else {
        DraderiaLog.w("SpeedtestManager: network changed during test, discarding result")
      }
      // True means the test ran, even when its result was discarded.
      true
    } finally {
      // Released in finally so a throwing measurement or store cannot leave the guard held and
      // block every later run.
      runGuard.release()
    }
  }

  private suspend fun measureSpeedOnIo(config: NormalizedSpeedTestConfig): SpeedMeasurement {
    val result = withContext(Dispatchers.IO) {
      SpeedMeasurer(config).measure()
    }
    DraderiaLog.d(
        "SpeedtestManager: completed (dl=${result.downloadBps}bps, ul=${result.uploadBps}bps, " +
            "latency=${result.latencyMs}ms, jitter=${result.jitterMs}ms)",
    )
    return result
  }

  private fun shouldRun(context: Context, config: NormalizedSpeedTestConfig): Boolean {
    if (!IntervalManager.isIntervalElapsed(context)) {
      DraderiaLog.d("SpeedtestManager: skipped (interval not reached)")
      return false
    }
    // Comparing with true also skips the run when the check returns null.
    if (PowerStateChecker.isScreenInteractive(context) != true) {
      DraderiaLog.d("SpeedtestManager: skipped (screen is off)")
      return false
    }
    val quotaManager = QuotaManager(context, config)
    if (!quotaManager.checkQuota()) {
      return false
    }

    // The run time and quota count are recorded before measuring, so a test that later fails or is
    // discarded still uses its interval and one unit of quota.
    IntervalManager.saveLastRunTime(context)
    quotaManager.incrementCount()

    return true
  }

  private fun resolveConfig(): NormalizedSpeedTestConfig? {
    val config = ConfigRegistry.currentConfig ?: return null
    val speedtest = config.speedtest ?: return null
    return SpeedTestConfigNormalizer.normalize(speedtest)
  }
}
