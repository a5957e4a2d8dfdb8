/*
 * Takes the consent dialog texts from ConfigManager.load, so the first call may parse the
 * resource; a config without them raises IllegalStateException.
 */
package com.ixdatra.consent

import android.content.Context
import com.ixdatra.config.ConfigManager
import com.ixdatra.consent.models.ConsentSettings

object SettingsLoader {

    /**
     * Blocking; throws when the config has no consent texts.
     */
    fun load(context: Context): ConsentSettings =
        checkNotNull(ConfigManager.load(context).consent) { "No consent settings" }
}
