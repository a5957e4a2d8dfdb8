/*
 * Answers device-state questions from system services, reading them fresh on every call; an
 * unavailable service gives false instead of throwing.
 */
package com.ixdatra.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import com.ixdatra.extensions.getService
import com.ixdatra.net.NetworkProviderFactory

class DeviceStatusManager(private val context: Context) {

    fun isCharging(): Boolean = context.getService<BatteryManager>(Context.BATTERY_SERVICE)?.isCharging == true

    /** False when the active network is unknown. */
    fun isRoaming(): Boolean = runCatching {
        val manager = context.getService<ConnectivityManager>(Context.CONNECTIVITY_SERVICE)
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        // Roaming means the active network lacks NOT_ROAMING; no manager, no active network or no
        // capabilities counts as not roaming.
        capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
    }.getOrDefault(false)

    fun isLowPower(): Boolean = context.getService<PowerManager>(Context.POWER_SERVICE)?.isPowerSaveMode == true

    /**
     * Any reported network type counts as connected; null means there is none.
     */
    fun isConnected(): Boolean = NetworkProviderFactory.create(context).getNetworkType() != null
}
