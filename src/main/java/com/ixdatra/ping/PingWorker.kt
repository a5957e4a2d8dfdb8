/*
 * Keeps one coroutine loop on the main scope that waits an interval and then pings if the process
 * is in the foreground; ticks missed in the background are not made up. Each ping builds the info
 * map on the IO dispatcher, logs it as JSON at verbose level and stores the run time, which
 * timeSinceLastRun reads back. start keeps or replaces the loop, and stop cancels it.
 */
package com.ixdatra.ping

import android.content.Context
import com.ixdatra.Ixdatra
import com.ixdatra.IxdatraLog
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.models.factories.AppInfoFactory
import com.ixdatra.models.factories.DeviceInfoFactory
import com.ixdatra.models.factories.PartnerInfoFactory
import com.ixdatra.models.factories.ProductInfoFactory
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.products.ProductRegistry
import com.ixdatra.utils.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pings once per interval while the app is in the foreground; ticks in the background are
 * skipped. A ping gathers the app, device, adapter and product info and records its run.
 */
internal object PingWorker {

    private val scope by lazy { MainScope() }
    private var job: Job? = null

    /**
     * Milliseconds since the last ping; a ping that never ran counts as overdue.
     */
    fun timeSinceLastRun(): Long = with(PingStorage) { Ixdatra.context.timeSinceLastRun } ?: Long.MAX_VALUE

    /**
     * Keeps a running loop unless [force]d; a forced start pings at once and restarts the interval.
     */
    fun start(context: Context, intervalMillis: Long, force: Boolean) {
        // Without force, a live loop is kept even if intervalMillis differs from the running one.
        if (job?.isActive == true && !force) return
        job?.cancel()
        val appContext = context.applicationContext
        job = scope.launch {
            // Example: a forced start with 60000 pings now, then at 60 s, 120 s and so on while in
            // the foreground.
            if (force) ping(appContext)
            while (true) {
                delay(intervalMillis)
                if (ProcessLifecycle.isForeground) ping(appContext)
            }
        }
    }

    fun stop(context: Context) {
        job?.cancel()
        job = null
    }

    private suspend fun ping(context: Context) {
        runCatching {
            val info = withContext(Dispatchers.IO) {
                mapOf(
                    "client" to AppInfoFactory.create(context),
                    "device" to DeviceInfoFactory.create(),
                    "adapters" to PartnerRegistry.adapters.map { PartnerInfoFactory.create(context, it) },
                    "products" to ProductRegistry.products.map { ProductInfoFactory.create(it) },
                )
            }
            IxdatraLog.v { "Ping ${Json.toJsonType(info)}" }
            // Reached only when gathering and logging succeeded, so a failed ping leaves the last
            // run time unchanged.
            with(PingStorage) { context.setLastRunTime() }
        }.onFailure { IxdatraLog.e("Ping failed", it) }
    }
}
