/*
 * Groups five boolean device checks; the charging, roaming, low-power and connected checks have
 * DeviceStatusManager counterparts.
 */
package com.ixdatra.models

import com.google.gson.annotations.SerializedName

data class DeviceState(
    @SerializedName("isRooted")
    val isRooted: Boolean,
    @SerializedName("isCharging")
    val isCharging: Boolean,
    @SerializedName("isRoaming")
    val isRoaming: Boolean,
    @SerializedName("isLowPower")
    val isLowPower: Boolean,
    @SerializedName("isConnected")
    val isConnected: Boolean
)
