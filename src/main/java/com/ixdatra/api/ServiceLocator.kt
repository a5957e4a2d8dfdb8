/*
 * Creates each api implementation through its factory on first request and caches it in a
 * concurrent map, so later calls for the same type share one instance. A type with no factory
 * throws IllegalArgumentException.
 */
package com.ixdatra.api

import com.ixdatra.config.ConfigSyncLauncher
import com.ixdatra.consent.api.ConsentApi
import com.ixdatra.consent.api.DialogConsentApi
import com.ixdatra.lifecycle.api.AssetSyncLauncher
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Service locator for the interfaces of the api packages; each is made once, on first use.
 */
object ServiceLocator {

    private val factories: Map<KClass<*>, () -> Any> = mapOf(
        ConsentApi::class to { DialogConsentApi() },
        AssetSyncLauncher::class to { ConfigSyncLauncher() },
    )

    private val services = ConcurrentHashMap<KClass<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(type: KClass<T>): T = services.getOrPut(type) {
        val factory = requireNotNull(factories[type]) { "No implementation of ${type.qualifiedName}" }
        factory()
    } as T
}
