/*
 * Keeps a process-wide view of the default network's transport, VPN flag and metering, read once
 * at start and then kept current by a default-network callback. Before start runs, and after the
 * network is lost, all three fields are null. Listeners are told only when the transport type
 * changes, not when the VPN or metering flags alone change.
 */
package io.draderia.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArraySet

object ConnectivityTracker {

    /**
     * A copy-on-write set ignores duplicate listeners and lets the callback iterate while others
     * are being added.
     */
    private val listeners = CopyOnWriteArraySet<ConnectivityListener>()

    interface ConnectivityListener {
        fun onNetworkChanged()
    }

    private var started = false

    @Volatile
    var transport: NetworkTransport? = null
        private set

    @Volatile
    var vpn: Boolean? = null
        private set

    @Volatile
    var metered: Boolean? = null // true when the network is metered
        private set

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities
        ) {
            val previousTransport = transport
            updateState(caps)
            if (transport != previousTransport) {
                for (listener in listeners) {
                    // One throwing listener does not stop the rest from being told.
                    runCatching { listener.onNetworkChanged() }
                }
            }
        }

        override fun onLost(network: Network) {
            // Listeners are not called on loss; the next capabilities change then counts as a
            // transport change, because the stored value is null.
            clearState()
            DraderiaLog.d("ConnectionTracker: network lost")
        }
    }

    fun addListener(listener: ConnectivityListener) {
        listeners.add(listener)
    }

    fun start(context: Context) {
        if (started) return

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        // Initialize current state
        val activeNetwork = cm.activeNetwork
        val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
        caps?.let { updateState(it) }

        // Listen for changes
        // Only the default network is followed, so a lingering network that goes away later does
        // not clear the state of the one in use.
        cm.registerDefaultNetworkCallback(networkCallback)

        started = true
        DraderiaLog.d("ConnectionTracker: started (type=$transport, vpn=$vpn, metered=$metered)")
    }

    private fun updateState(caps: NetworkCapabilities) {
        transport = NetworkTransport.fromCapabilities(caps)
        vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        // Metered means the network lacks the not-metered capability.
        metered = !caps.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED
        )
    }

    private fun clearState() {
        transport = null
        vpn = null
        metered = null
    }
}
