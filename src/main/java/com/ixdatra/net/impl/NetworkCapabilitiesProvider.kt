/*
 * Reports network type and VPN status from the NetworkCapabilities of the active network. Three
 * lazy properties form a chain, from connectivity manager to active Network to its capabilities,
 * and each resolves once per instance on first use, so results form a fixed snapshot. Any failed
 * or missing lookup gives null instead of an exception.
 */
package com.ixdatra.net.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.ixdatra.net.NetworkType
import com.ixdatra.net.interfaces.NetworkProvider

class NetworkCapabilitiesProvider(context: Context) : NetworkProvider {

    private val connectivityManager: ConnectivityManager? by lazy {
        fetchConnectivityManager(context)
    }

    private val network: Network? by lazy {
        getActiveNetwork()
    }

    private val capabilities: NetworkCapabilities? by lazy {
        fetchCapabilities()
    }

    /**
     * Branch order settles overlaps: a network with both cellular and Wi-Fi transports reports
     * CELLULAR. WIFI_AWARE also counts as WIFI.
     */
    override fun getNetworkType(): NetworkType? = when {
        hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> NetworkType.BLUETOOTH
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> NetworkType.WIFI
        else -> null
    }

    override fun isVpn(): Boolean? = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    private fun getActiveNetwork(): Network? = runCatching {
        connectivityManager?.activeNetwork
    }.getOrNull()

    /**
     * Missing capabilities count as false, so getNetworkType then falls through to null.
     */
    private fun hasTransport(transport: Int): Boolean = capabilities?.hasTransport(transport) == true

    private fun fetchConnectivityManager(context: Context): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun fetchCapabilities(): NetworkCapabilities? = runCatching {
        val activeNetwork = network
        if (activeNetwork != null) {
            connectivityManager?.getNetworkCapabilities(activeNetwork)
        } else {
            null
        }
    }.getOrNull()
}
