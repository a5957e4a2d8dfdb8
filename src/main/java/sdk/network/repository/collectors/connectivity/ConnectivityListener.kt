/*
 * A single callback that receives a ConnectivityInfo for each change, and implementers get no
 * other event.
 */
package sdk.network.repository.collectors.connectivity

import sdk.data.model.ConnectivityInfo

/** Told of every change of the default network. */
interface ConnectivityListener {
    fun onConnectivityChanged(info: ConnectivityInfo)
}
