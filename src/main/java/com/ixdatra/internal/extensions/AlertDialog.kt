/*
 * Wraps dialog dismiss and show in runCatching, so a failure comes back as false or a null dialog
 * instead of being thrown.
 */
package com.ixdatra.internal.extensions

import android.app.AlertDialog

internal fun AlertDialog.dismissSafely(): Boolean {
    return runCatching { dismiss() }.isSuccess
}

internal fun AlertDialog.Builder.showSafely(block: (() -> Unit)? = null): AlertDialog? {
    // The optional block runs only when show returned a dialog.
    return runCatching { show() }.getOrNull()?.also { block?.invoke() }
}
