/*
 * Reports network type and VPN status through the older ConnectivityManager.activeNetworkInfo API.
 * The connectivity manager and the active NetworkInfo are each looked up lazily, once per
 * instance, so later calls return the same snapshot even if the network changes.
 */
package com.ixdatra.net.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.ixdatra.net.NetworkType
import com.ixdatra.net.interfaces.NetworkProvider

class LegacyNetworkInfoProvider(context: Context) : NetworkProvider {

    private val connectivityManager: ConnectivityManager? by lazy {
        fetchConnectivityManager(context)
    }

    private val networkInfo: NetworkInfo? by lazy {
        fetchNetworkInfo()
    }

    /**
     * Several mobile subtypes all map to CELLULAR. Any other type, VPN included, or a missing
     * NetworkInfo gives null.
     */
    override fun getNetworkType(): NetworkType? = when (networkInfo?.type) {
        ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
        ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL -> NetworkType.CELLULAR
        ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
        ConnectivityManager.TYPE_BLUETOOTH -> NetworkType.BLUETOOTH
        else -> null
    }

    /**
     * Null means no network info was available, not that VPN is off.
     */
    override fun isVpn(): Boolean? = networkInfo?.let {
        it.type == ConnectivityManager.TYPE_VPN
    }

    private fun fetchConnectivityManager(context: Context): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * runCatching turns any exception here into null.
     */
    private fun fetchNetworkInfo(): NetworkInfo? = runCatching {
        connectivityManager?.activeNetworkInfo
    }.getOrNull()
}
