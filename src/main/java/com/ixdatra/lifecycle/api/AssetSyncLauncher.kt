/*
 * ServiceLocator supplies ConfigSyncLauncher as the shared implementation.
 */
package com.ixdatra.lifecycle.api

import android.content.Context
import com.ixdatra.api.ServiceLocator

/**
 * Brings the core's assets (config, consent texts) up to date when the app changes state. Called
 * from lifecycle callbacks, so it must not block.
 */
internal interface AssetSyncLauncher {

    fun launchSync(context: Context)

    fun launchIfForeground(context: Context)

    companion object {
        // by lazy defers the ServiceLocator lookup to first access and keeps that instance
        // afterwards.
        val instance: AssetSyncLauncher by lazy { ServiceLocator.get(AssetSyncLauncher::class) }
    }
}
