package io.draderia.sdk

import android.content.Context
import java.util.UUID

object SdkInitializer {
    private val config = SdkConfig()

    fun initialize(context: Context) {
        // Stored before the checks, so the context is set even when the SDK is disabled or the
        // process is not allowed.
        Draderia.setContext(context.applicationContext)

        if (!CurrentProcess.isCurrentProcessAllowed(context) || !config.isEnabled()) return

        DraderiaLog.i(
            buildString {
                append("Draderia SDK v")
                append("1.1.2")
                append(" (appId = ")
                append(context.packageName)
                append(", installId = ")
                val sharedPrefs = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
                // The installId is generated on first use and then reused from preferences.
                append(sharedPrefs.getPreference("uuid") { UUID.randomUUID().toString() })
                append(")")
            }
        )
    }
}
