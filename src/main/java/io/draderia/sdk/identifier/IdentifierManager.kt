package io.draderia.sdk.identifier

import android.content.Context
import io.draderia.sdk.IdentifierProvider
import io.draderia.sdk.DraderiaLog
import io.draderia.sdk.HuaweiAdIdProvider
import io.draderia.sdk.Identifier

/**
 * Asks each ad id provider in turn; null when none answers.
 */
internal object IdentifierManager {
    private val providers: List<IdentifierProvider> = listOf(HuaweiAdIdProvider)

    suspend fun fetch(context: Context): Identifier? {
        for (provider in providers) {
            runCatching { provider.run(context) }
                .onFailure { DraderiaLog.d("IdentifierManager: ${provider.javaClass.simpleName} unavailable") }
                .getOrNull()
                ?.let { return it }
        }
        return null
    }
}
