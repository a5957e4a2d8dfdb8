package io.draderia.sdk

import android.content.Context

/**
 * Suspending callback: receives a Context and answers an identifier.
 */
fun interface ContextCallback {
   suspend fun run(context: Context): Identifier?
}
