/*
 * Reports the active network's transport and whether it is a VPN; either answer may be null.
 */
package com.ixdatra.net.interfaces

import com.ixdatra.net.NetworkType

interface NetworkProvider {
    /**
     * The transport of the active network, or null when there is none.
     */
    fun getNetworkType(): NetworkType?

    /**
     * Null when unknown.
     */
    fun isVpn(): Boolean?
}
