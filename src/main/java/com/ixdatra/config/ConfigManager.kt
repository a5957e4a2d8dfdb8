/*
 * Parses the bundled JSON config and caches the first successful result in a volatile field that
 * is read without locking. currentConfig turns load errors into null, while load and snapshot let
 * them propagate. A failed read leaves the cache empty, so the next call tries again.
 */
package com.ixdatra.config

import android.content.Context
import com.ixdatra.Ixdatra
import com.ixdatra.config.models.AdapterDefinition
import com.ixdatra.config.models.Config
import com.ixdatra.config.models.ConfigSnapshot
import com.ixdatra.core.R
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.utils.Json

/**
 * Holds the config bundled with the app (raw/ixdatra_config), read once.
 */
internal object ConfigManager {

    @Volatile
    private var config: Config? = null

    val isLoaded: Boolean get() = config != null

    /**
     * Null if the config cannot be read.
     */
    fun currentConfig(): Config? = config ?: runCatching { load(Ixdatra.context) }.getOrNull()

    /**
     * Blocking; throws if the bundled config cannot be read.
     */
    fun load(context: Context): Config = config ?: synchronized(this) {
        // Rechecked inside the lock because another thread may have loaded the config while this
        // one waited.
        config ?: read(context).also { config = it }
    }

    fun snapshot(context: Context): ConfigSnapshot {
        // A config without an adapters list yields one parameterless definition per adapter
        // PartnerRegistry knows.
        val adapters = load(context).adapters ?: PartnerRegistry.adapters.map { AdapterDefinition(it.id) }
        return ConfigSnapshot(adapters)
    }

    private fun read(context: Context): Config =
        context.resources.openRawResource(R.raw.ixdatra_config).bufferedReader().use {
            Json.fromJson(it.readText(), Config::class)
        }
}
