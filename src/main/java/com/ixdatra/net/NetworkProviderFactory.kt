/*
 * Always returns a NetworkCapabilitiesProvider as the NetworkProvider for a Context, with no
 * API-level check.
 */
package com.ixdatra.net

import android.content.Context
import com.ixdatra.net.impl.NetworkCapabilitiesProvider
import com.ixdatra.net.interfaces.NetworkProvider

object NetworkProviderFactory {

    fun create(context: Context): NetworkProvider {
        return NetworkCapabilitiesProvider(context)
    }
}
