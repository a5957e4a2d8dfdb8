package com.ixdatra.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/**
 * Runs a suspend block at most once per holder: startAsync gives every caller the same Deferred,
 * and value is filled once the block completes.
 */
internal open class AsyncValueHolder<T> {

    private var deferred: Deferred<T>? = null

    var value: T? = null
        private set

    /**
     * Subclasses can override this to run the block elsewhere; the default MainScope uses the main
     * dispatcher.
     */
    protected open val scope: CoroutineScope by lazy {
        MainScope()
    }

    private suspend fun evaluateBlock(block: suspend () -> T): T {
        return block.invoke().also {
            // value stays null until the block returns, and it also stays null if the block
            // throws.
            value = it
        }
    }

    /**
     * Synchronized so that two concurrent first calls cannot start two coroutines; later blocks
     * are ignored.
     */
    @Synchronized    
    protected fun startAsync(block: suspend () -> T): Deferred<T> {
        val existingDeferred = deferred
        return if (existingDeferred != null) {
            existingDeferred
        } else {
            scope.async {
                evaluateBlock(block)
            }.also {
                deferred = it
            }
        }
    }
}
