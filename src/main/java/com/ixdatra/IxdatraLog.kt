/*
 * Logs to Android's Log under one fixed tag with a runtime level threshold. Each d/e/i/v/w
 * overload funnels into one private println, which filters before building the lazy message and
 * appends any throwable's stack trace.
 */
package com.ixdatra

import android.util.Log

/**
 * Minimal app logger wrapper with a runtime level threshold.
 */
object IxdatraLog {

    /**
     * Only the priority values are compared, so declaration order does not matter; VERBOSE has no
     * entry, so it can never be the threshold.
     */
    enum class Level(val priority: Int) {
        DEBUG(Log.DEBUG),
        ERROR(Log.ERROR),
        INFO(Log.INFO),
        WARN(Log.WARN),
    }

    private const val TAG = "Ixdatra"

    /**
     * Minimum priority that is always logged; lower priorities are logged only if
     * enabled for the tag via [Log.isLoggable].
     */
    @JvmStatic
    var level: Level = Level.INFO

    private fun isLoggable(priority: Int): Boolean = Log.isLoggable(TAG, priority)

    private fun println(priority: Int, t: Throwable?, lazyMessage: () -> String) {
        // Example: at level INFO (4), a DEBUG (3) call is written only if Log.isLoggable allows
        // DEBUG for the tag; verbose calls always depend on that check.
        if (level.priority > priority && !isLoggable(priority)) return
        // If the message lambda throws, the exception is swallowed and nothing is logged.
        val message = runCatching(lazyMessage).getOrNull() ?: return
        val outputMessage = if (t == null) message else message + "\n" + Log.getStackTraceString(t)
        Log.println(priority, TAG, outputMessage)
    }

    fun d(message: String, t: Throwable? = null) = d(t) { message }

    fun d(t: Throwable? = null, lazyMessage: () -> String) {
        println(Log.DEBUG, t, lazyMessage)
    }

    fun e(message: String, t: Throwable? = null) = e(t) { message }

    fun e(t: Throwable? = null, lazyMessage: () -> String) {
        println(Log.ERROR, t, lazyMessage)
    }

    fun i(message: String, t: Throwable? = null) = i(t) { message }

    fun i(t: Throwable? = null, lazyMessage: () -> String) {
        println(Log.INFO, t, lazyMessage)
    }

    fun v(message: String, t: Throwable? = null) = v(t) { message }

    fun v(t: Throwable? = null, lazyMessage: () -> String) {
        println(Log.VERBOSE, t, lazyMessage)
    }

    fun w(message: String, t: Throwable? = null) = w(t) { message }

    fun w(t: Throwable? = null, lazyMessage: () -> String) {
        println(Log.WARN, t, lazyMessage)
    }
}
