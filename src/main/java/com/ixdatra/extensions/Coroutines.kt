/*
 * Builds coroutine exception handlers from plain lambdas, including one that discards every
 * exception.
 */
package com.ixdatra.extensions

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Handler that silently ignores exceptions
internal val emptyErrorHandler: CoroutineExceptionHandler = CoroutineErrorHandler { }

internal inline fun CoroutineErrorHandler(crossinline handler: (Throwable) -> Unit): CoroutineExceptionHandler {
    // Keyed by CoroutineExceptionHandler, so the coroutine context treats this object as its
    // exception handler element.
    return object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            handler(exception)
        }
    }
}
