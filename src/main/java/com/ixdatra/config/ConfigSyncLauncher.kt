/*
 * Serves as the AssetSyncLauncher by loading the config on its own IO scope, so lifecycle
 * callbacks return at once. A failed load is only logged and leaves the config unloaded, so the
 * next launchSync starts another attempt. Once the config is loaded, calls return before launching
 * anything.
 */
package com.ixdatra.config

import android.content.Context
import com.ixdatra.IxdatraLog
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.lifecycle.api.AssetSyncLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Loads the config off the calling thread until it has been read once.
 */
internal class ConfigSyncLauncher : AssetSyncLauncher {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun launchSync(context: Context) {
        if (ConfigManager.isLoaded) return
        // The application context is kept, never the activity passed in.
        val appContext = context.applicationContext
        scope.launch {
            runCatching { ConfigManager.load(appContext) }
                .onFailure { IxdatraLog.e("Failed to load the config", it) }
        }
    }

    override fun launchIfForeground(context: Context) {
        // In the background nothing is launched.
        if (ProcessLifecycle.isForeground) launchSync(context)
    }
}
