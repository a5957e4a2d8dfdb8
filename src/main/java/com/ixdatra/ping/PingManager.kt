/*
 * Runs a periodic ping worker on the main coroutine scope and switches it on and off as consent
 * changes. init registers a consent listener that calls setEnabled, which goes to start or stop.
 * start proceeds only when the SDK is started, ping config is enabled and personal data may be
 * collected. It then attaches a foreground listener that relaunches the worker with force once the
 * last run is older than the interval.
 */
package com.ixdatra.ping

import android.content.Context
import com.ixdatra.Ixdatra
import com.ixdatra.IxdatraLog
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.config.ConfigManager
import com.ixdatra.consent.ConsentManager
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.ping.models.PingConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal object PingManager {

    private var appContext: Context? = null

    /**
     * 720 minutes, used when the config gives no interval.
     */
    private val DEFAULT_INTERVAL_MINUTES = TimeUnit.HOURS.toMinutes(12)

    private fun createMainScope(): CoroutineScope {
        return MainScope()
    }

    private val mainScope by lazy { createMainScope() }

    private fun getScope(): CoroutineScope = mainScope

    private val initFlag = AtomicFlag()
    private val runningFlag = AtomicFlag()

    // A run is forced when the app is in the foreground and the last run is older than the interval.
    private fun shouldForceStart(): Boolean {
        // False once stopped, so a foreground event after stop triggers nothing.
        if (!runningFlag.isSet()) return false
        return ProcessLifecycle.isForeground && PingWorker.timeSinceLastRun() >= intervalMillis()
    }

    private fun fetchPingConfig(): PingConfig? = ConfigManager.currentConfig()?.ping
    private fun isPingEnabled(): Boolean = fetchPingConfig()?.enabled == true
    private fun getIntervalMinutes(): Long = fetchPingConfig()?.interval ?: DEFAULT_INTERVAL_MINUTES
    /**
     * The config interval is in minutes; 30 becomes 1,800,000 ms.
     */
    private fun intervalMillis() = TimeUnit.MINUTES.toMillis(getIntervalMinutes())

    //region internal

    fun stop(context: Context) {
        IxdatraLog.v("Stopping ping worker")
        ProcessLifecycle.removeListener(foregroundListener)
        getScope().launch {
            PingWorker.stop(context)
        }
        // Reset right away so a later start can pass; the worker stop itself runs later on the
        // scope.
        runningFlag.reset()
    }

    internal fun init(context: Context) {
        // Only the first call passes, so the consent listener is added once.
        if (!initFlag.set()) return
        appContext = context.applicationContext
        ConsentManager.addListener { consent ->
            appContext?.let { setEnabled(it, consent.canCollectPersonalData(it)) }
        }
    }

    public fun start(context: Context) {
        if (!canRun(context)) return
        // A second start while running is a no-op until stop resets the flag.
        if (!runningFlag.set()) return
        val forceStart = shouldForceStart()
        IxdatraLog.v("Starting ping worker (force = $forceStart)")
        startWorkerJob(context, forceStart)
        ProcessLifecycle.addListener(foregroundListener)
    }

    private fun canRun(context: Context): Boolean {
        return Ixdatra.isStarted
                && isPingEnabled()
                && ConsentManager.canCollectPersonalData(context)
    }

    private fun startWorkerJob(context: Context, force: Boolean): Job = getScope().launch {
        PingWorker.start(context, intervalMillis(), force)
    }

    internal fun setEnabled(context: Context, start: Boolean) {
        if (start) {
            start(context)
        } else {
            stop(context)
        }
    }

    //endregion

    private class ForegroundListener : ProcessLifecycle.Listener() {
        override fun onForeground() {
            // No context exists before init, so nothing is started.
            val context = appContext ?: return
            if (!shouldForceStart()) return
            startWorkerJob(context, true)
        }
    }

    /**
     * One shared instance, so stop removes the same listener that start added.
     */
    private val foregroundListener = ForegroundListener()
}
