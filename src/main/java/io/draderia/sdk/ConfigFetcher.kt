/*
 * Fetches the GeoIP answer on the IO dispatcher; a failure is logged at debug level and gives
 * null, and any config in the answer goes to ConfigRegistry before the answer is returned.
 */
package io.draderia.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the GeoIP endpoint, which also serves the config; a config in the answer replaces the
 * current one.
 */
internal object ConfigFetcher {
    suspend fun fetch(): ConfigResponse? {
        val response = withContext(Dispatchers.IO) {
            runCatching { GeoIpClient.INSTANCE.fetchLocation() }
                .onFailure { DraderiaLog.d("ConfigFetcher: GeoIP lookup failed", it) }
                .getOrNull()
        }
        response?.config?.let { ConfigRegistry.update(it) }
        return response
    }
}
