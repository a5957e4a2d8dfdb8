/*
 * Collects root, charging, roaming, low-power and connectivity flags into a DeviceState. create
 * builds a new DeviceStatusManager on each call and must run inside a coroutine.
 */
package com.ixdatra.models.factories

import android.content.Context
import com.ixdatra.managers.DeviceStatusManager
import com.ixdatra.models.DeviceState
import com.ixdatra.utils.SystemChecks

object StateFactory {
    suspend fun create(context: Context): DeviceState {
        val deviceStatus = DeviceStatusManager(context)
        // The root check needs no Context, unlike the four checks read through the manager.
        val isRooted = SystemChecks.isRooted()
        val isCharging = deviceStatus.isCharging()
        val isRoaming = deviceStatus.isRoaming()
        val isLowPower = deviceStatus.isLowPower()
        val isConnected = deviceStatus.isConnected()
        // Arguments are positional, so this order must match DeviceState's parameters.
        return DeviceState(isRooted, isCharging, isRoaming, isLowPower, isConnected)
    }
}
