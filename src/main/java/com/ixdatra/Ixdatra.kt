/*
 * Holds the process-wide context and runs a one-time start on the main-thread scope. The start
 * sets up lifecycle tracking and the ping, reads a config snapshot on the IO dispatcher, then
 * initializes and warms up the adapters, runs the queued callbacks and finally starts the ping.
 * The pending list and the initialized flag change together under one lock, so each block given to
 * waitForInitialization runs exactly once, either queued or immediately.
 */
package com.ixdatra

import android.content.Context
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.config.ConfigManager
import com.ixdatra.extensions.CoroutineErrorHandler
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.ping.PingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The core's facade. CoreInitializer sets the context at launch; [start] brings up the partners.
 */
object Ixdatra {

    const val versionName = "1.1.5"

    /**
     * Reading this before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        internal set

    private val startFlag = AtomicFlag()
    private val initialized = AtomicFlag()
    private val pending = mutableListOf<() -> Unit>()
    private val scope by lazy { MainScope() }

    /** True once [start] has initialized the adapters. */
    val isStarted: Boolean
        get() = initialized.isSet()

    /**
     * Runs [block] now if the start has finished, else when it finishes.
     */
    fun waitForInitialization(block: () -> Unit) {
        synchronized(pending) {
            if (!initialized.isSet()) {
                pending.add(block)
                return
            }
        }
        // Runs outside the lock, on the caller's thread.
        block()
    }

    /**
     * Runs once: tracks the process lifecycle, initializes the adapters the config lists, warms them
     * up (each starts if the stored consent allows it) and starts the ping. Returns null on a
     * repeat call.
     */
    fun start(context: Context): Job? {
        // The flag is never cleared, so a start whose coroutine failed cannot be retried.
        if (!startFlag.set()) return null
        val appContext = context.applicationContext
        // An exception thrown before initialized is set leaves isStarted false and the queued
        // blocks unrun.
        return scope.launch(CoroutineErrorHandler { IxdatraLog.e("Ixdatra start failed", it) }) {
            ProcessLifecycle.initialize(appContext)
            PingManager.init(appContext)
            val snapshot = withContext(Dispatchers.IO) { ConfigManager.snapshot(appContext) }
            PartnerRegistry.initializeAdapters(appContext, snapshot)
            PartnerRegistry.warmUpAdapters(appContext)
            val blocks = synchronized(pending) {
                initialized.set()
                pending.toList().also { pending.clear() }
            }
            blocks.forEach { it() }
            PingManager.start(appContext)
        }
    }
}
