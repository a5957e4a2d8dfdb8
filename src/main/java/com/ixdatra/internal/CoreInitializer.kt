/*
 * Runs core startup: it stores the context on Ixdatra on every call, but only in the main process
 * and only on the first such call does it start activity tracking, load products and discover
 * partner adapters.
 */
@file:JvmName("CoreInitializer")

package com.ixdatra.internal

import android.content.Context
import com.ixdatra.Ixdatra
import com.ixdatra.IxdatraLog
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.extensions.isMainProcess
import com.ixdatra.lifecycle.ActivityLifecycle
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.products.ProductRegistry

private val initialized = AtomicFlag()

internal fun initialize(context: Context) {
    Ixdatra.context = context

    // The process check comes first, so a call from a non-main process never sets the flag and a
    // later main-process call can still run startup.
    if (context.isMainProcess() && initialized.set()) {
        IxdatraLog.i("Ixdatra Core - Version ${Ixdatra.versionName}")

        ActivityLifecycle.initialize(context)
        ProductRegistry.loadProducts(context)
        PartnerRegistry.discoverAdapters(context)
    }
}
