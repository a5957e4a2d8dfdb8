/*
 * Runs a partner's lifecycle hooks as coroutines on the IO dispatcher under one mutex, so no two
 * hooks overlap, and the public calls return a Job at once. State lives in volatile flags that are
 * written only after a hook returns, so a hook that throws changes none of them. update weighs
 * isReady and a condition from the caller to choose between onStart and onStop.
 */
package com.ixdatra.partners

import android.content.Context
import com.ixdatra.IxdatraLog
import com.ixdatra.models.Extras
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Base of the partner SDK adapters. Subclasses are built by PartnerRegistry through their
 * no-argument constructor and implement the on* hooks; the hooks run one at a time off the main
 * thread, and a hook that throws is logged and leaves the state as it was.
 */
abstract class PartnerAdapter(
    val id: String,
    val name: String,
    val version: String
) {
    /**
     * A SupervisorJob keeps one failed launch from cancelling the scope, which would also cancel
     * every later call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var extras: Extras? = null

    @Volatile
    var isInitialized = false
        private set

    @Volatile
    var isStarted = false
        private set

    @Volatile
    var isStopped = false
        private set

    @Volatile
    var isDisabled = false
        private set

    /** Initialized and not disabled. */
    open val isReady: Boolean
        get() = isInitialized && !isDisabled

    /**
     * Runs onInitialize once; a repeat call after success does nothing.
     */
    fun initialize(context: Context, parameters: Extras?): Job = launchLocked("initialize") {
        // Checked under the lock, so two overlapping calls run onInitialize only once; after a
        // throw the flag stays false and a later call retries.
        if (isInitialized) return@launchLocked
        onInitialize(context, parameters ?: Extras(emptyMap()))
        // The stored extras stay null when none were passed, even though the hook received an
        // empty Extras.
        extras = parameters
        isInitialized = true
    }

    /**
     * Starts the adapter if it is ready; a started adapter that is not ready any more is stopped.
     */
    open fun warmUp(context: Context) {
        update(context) { true }
    }

    fun stop(context: Context): Job = launchLocked("stop") { stopNow(context) }

    fun clearUserData(context: Context): Job = launchLocked("clear user data") { onClearUserData(context) }

    /**
     * A disabled adapter is stopped and is not started again until it is enabled.
     */
    fun disable(context: Context, value: Boolean) {
        // The flag is set at once, outside the lock; the follow-up warmUp, possibly overridden,
        // then starts or stops the adapter to match it.
        isDisabled = value
        warmUp(context)
    }

    open suspend fun getExtras(context: Context): Extras? = extras

    open suspend fun onInitialize(context: Context, extras: Extras) {}

    open suspend fun onStart(context: Context) {}

    open suspend fun onStop(context: Context) {}

    open suspend fun onClearUserData(context: Context) {}

    /**
     * Starts the adapter when it is ready and [shouldRun] holds, else stops it if it runs.
     * [shouldRun] is read in turn with the other hooks.
     */
    protected fun update(context: Context, shouldRun: () -> Boolean): Job = launchLocked("update") {
        // Example: a ready adapter whose condition holds and that is not started runs onStart
        // once; repeating the call does nothing, and so does a call while it is neither ready nor
        // started.
        if (isReady && shouldRun()) {
            if (!isStarted) {
                onStart(context)
                isStarted = true
                isStopped = false
            }
        } else if (isStarted) {
            stopNow(context)
        }
    }

    private suspend fun stopNow(context: Context) {
        onStop(context)
        isStarted = false
        isStopped = true
    }

    private fun launchLocked(action: String, block: suspend () -> Unit): Job = scope.launch {
        mutex.withLock {
            runCatching { block() }.onFailure { IxdatraLog.e("$name adapter failed to $action", it) }
        }
    }
}
