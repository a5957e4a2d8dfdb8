/*
 * Keeps one periodic WorkManager job for PresenceWorker in line with the presence section of the
 * config. On config updates the listener cancels the job when presence is off and calls schedule
 * when presence was off before or the interval changed. schedule reads
 * ConfigRegistry.currentConfig itself rather than the config given to the listener.
 */
package io.draderia.sdk

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import io.draderia.sdk.scheduling.workers.PresenceWorker
import java.util.concurrent.TimeUnit

internal object PresenceScheduler : ConfigRegistry.ConfigListener {

    private val constraints =
        Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

    /**
     * Registration runs when the object is first accessed, so config changes before then are not
     * seen here.
     */
    init {
        ConfigRegistry.register(this)
    }

    private fun loadPresenceConfig(): PresenceConfig? =
        ConfigRegistry.currentConfig?.presence

    /**
     * A missing config or interval falls back to 60 minutes.
     */
    private fun intervalMinutes(): Long = loadPresenceConfig()?.interval ?: 60L
    private fun isPresenceEnabled(): Boolean = loadPresenceConfig()?.enabled == true

    override fun onConfigChanged(old: Config?, config: Config) {
        // Config changes arriving before Draderia has started are ignored.
        if (Draderia.isStarted().not()) return
        // After cancelling, the check below can still call schedule, which then runs its own
        // enabled check.
        if (config.presence?.enabled != true) {
            cancel(Draderia.context)
        }
        val wasEnabled = old?.presence?.enabled == true
        val oldInterval = old?.presence?.interval ?: 60L
        val newInterval = config.presence?.interval ?: 60L
        // Example: enabled at 60 and then enabled at 30 reschedules; enabled at 60 both before and
        // after leaves the existing job as it is.
        if (!wasEnabled || oldInterval != newInterval) {
            schedule(Draderia.context)
        }
    }

    fun schedule(context: Context) {
        if (!isPresenceEnabled()) {
            DraderiaLog.d("PresenceScheduler: not enabled")
            return
        }

        // Without a WorkManager nothing is scheduled.
        val workManager = WorkManagerProvider.getWorkManagerOrNull(context) ?: return
        // The job runs at the configured interval, only when the battery is not low, with its
        // first run delayed 30 seconds, and retries back off linearly from one minute.
        val request =
            PeriodicWorkRequestBuilder<PresenceWorker>(
                    repeatInterval = intervalMinutes(),
                    repeatIntervalTimeUnit = TimeUnit.MINUTES,
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    1L,
                    TimeUnit.MINUTES,
                )
                .setConstraints(constraints)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .build()

        // With UPDATE, the job under this unique name is updated in place instead of a second one
        // being added.
        workManager.enqueueUniquePeriodicWork(
            "io.draderia.sdk.presence",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        DraderiaLog.d("PresenceScheduler: scheduled every ${intervalMinutes()}min")
    }

    fun cancel(context: Context) {
        // Without a WorkManager there is nothing to cancel.
        val workManager = WorkManagerProvider.getWorkManagerOrNull(context) ?: return
        workManager.cancelUniqueWork("io.draderia.sdk.presence")
        DraderiaLog.d("PresenceScheduler: cancelled")
    }
}
