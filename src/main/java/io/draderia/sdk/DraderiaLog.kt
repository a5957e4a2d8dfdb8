/*
 * Writes SDK messages under one tag; every level goes through println, which checks the level,
 * builds the message and writes the line.
 */
package io.draderia.sdk

import android.util.Log

/**
 * SDK logger: a message plus an optional Throwable, with lazy variants. Debug and verbose lines
 * print only when enabled for the tag through [Log.isLoggable].
 */
internal object DraderiaLog {

    private const val TAG = "Draderia"

    private fun println(priority: Int, t: Throwable?, lazyMessage: () -> String) {
        // VERBOSE and DEBUG rank below INFO and need isLoggable, while INFO, WARN and ERROR always
        // print. This check comes first, so a lazy message for a disabled level is never built.
        if (priority < Log.INFO && !Log.isLoggable(TAG, priority)) return
        // A message lambda that throws drops the line silently.
        val message = runCatching(lazyMessage).getOrNull() ?: return
        val outputMessage = if (t == null) message else message + "\n" + Log.getStackTraceString(t)
        Log.println(priority, TAG, outputMessage)
    }

    fun d(message: String, t: Throwable? = null) = d(t) { message }

    fun d(t: Throwable? = null, lazyMessage: () -> String) {
        println(Log.DEBUG, t, lazyMessage)
    }

    fun e(message: String, t: Throwable? = null) {
        println(Log.ERROR, t) { message }
    }

    fun i(message: String, t: Throwable? = null) {
        println(Log.INFO, t) { message }
    }

    fun v(message: String) {
        println(Log.VERBOSE, null) { message }
    }

    fun w(message: String, t: Throwable? = null) {
        println(Log.WARN, t) { message }
    }
}
