/*
 * Tracks the default network. collect registers a default-network callback and takes a first
 * reading. Every capability change or loss then goes through update, which rebuilds the
 * ConnectivityInfo, stores it in currentConnectivityInfo and notifies the listeners. getInstance
 * must run first to set the context and the manager. onStop unregisters the callback and lets
 * collect run again.
 */
package sdk.network.repository.collectors.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.concurrent.CopyOnWriteArrayList
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.data.model.MobileConnectionInfo
import sdk.data.model.WiFiConnectionInfo
import sdk.network.CollectionState
import sdk.network.Collector

/** Watches the default network and tells its listeners of each change. */
object ConnectivityCollector : Collector() {
    private lateinit var appContext: Context
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Copy-on-write, so notifying from the callback thread can iterate while listeners are added
     * or removed.
     */
    private val listeners = CopyOnWriteArrayList<ConnectivityListener>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Written on the callback thread and read from other threads, such as CollectionManager and
     * VoiceCallCollector.
     */
    @Volatile
    var currentConnectivityInfo: ConnectivityInfo = ConnectivityInfo(ConnectivityType.NONE)
        private set

    fun getInstance(context: Context): ConnectivityCollector {
        if (!this::appContext.isInitialized) {
            appContext = context.applicationContext ?: context
            connectivityManager =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        return this
    }

    /** A second listener of the same class is ignored. */
    fun addListener(listener: ConnectivityListener) {
        // Duplicates are judged by class, so a second instance of a class is dropped;
        // removeListener matches by equals, so that dropped instance removes nothing.
        if (listeners.none { it.javaClass == listener.javaClass }) listeners.add(listener)
    }

    fun removeListener(listener: ConnectivityListener) {
        listeners.remove(listener)
    }

    override suspend fun collect(): CollectionState {
        // While started, no second callback is registered.
        if (collectionState == CollectionState.STARTED) return collectionState
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                update(capabilities)

            override fun onLost(network: Network) = update(null)
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        networkCallback = callback
        // The first reading sets currentConnectivityInfo without waiting for a callback; update
        // may then run again for the same network, which changes nothing.
        update(connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) })
        collectionState = CollectionState.STARTED
        return collectionState
    }

    override suspend fun onStop() {
        networkCallback?.let {
            try {
                // Unregister failures are ignored, so the state still returns to NOT_STARTED.
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        networkCallback = null
        collectionState = CollectionState.NOT_STARTED
    }

    private fun update(capabilities: NetworkCapabilities?) {
        val info = buildInfo(capabilities)
        currentConnectivityInfo = info
        listeners.forEach { it.onConnectivityChanged(info) }
    }

    private fun buildInfo(caps: NetworkCapabilities?): ConnectivityInfo {
        if (caps == null) return ConnectivityInfo(ConnectivityType.NONE)
        // Metered means the network lacks NOT_METERED.
        val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        return when {
            // Wi-Fi is checked before cellular, so a network with both transports is reported as
            // WIFI.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                // When WifiManager fails, the fields fall back to null SSID and BSSID and to
                // zeros.
                val wifi = try {
                    (appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
                } catch (_: Exception) {
                    null
                }
                ConnectivityInfo(
                    ConnectivityType.WIFI,
                    wifiInfo = WiFiConnectionInfo(
                        wifi?.ssid, wifi?.bssid, wifi?.rssi ?: 0, wifi?.frequency ?: 0,
                        wifi?.linkSpeed ?: 0, metered
                    ),
                    isVpnActive = vpn
                )
            }

            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // Mobile details come from the default data subscription.
                val subId = SubscriptionManager.getDefaultDataSubscriptionId()
                val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val operator = try { tm.networkOperator } catch (_: Exception) { null }
                ConnectivityInfo(
                    ConnectivityType.MOBILE,
                    mobileInfo = MobileConnectionInfo(
                        carrierName = try { tm.networkOperatorName } catch (_: Exception) { null },
                        mcc = operator?.takeIf { it.length >= 3 }?.take(3),
                        mnc = operator?.takeIf { it.length >= 3 }?.substring(3),
                        slotIndex = if (Build.VERSION.SDK_INT >= 29) SubscriptionManager.getSlotIndex(subId) else -1,
                        subscriptionId = subId,
                        isMetered = metered
                    ),
                    isVpnActive = vpn
                )
            }

            else -> ConnectivityInfo(ConnectivityType.NONE, isVpnActive = vpn)
        }
    }
}
