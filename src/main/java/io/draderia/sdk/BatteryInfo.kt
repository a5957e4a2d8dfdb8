package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * The keys are fixed by SerializedName, so renaming properties keeps the JSON unchanged.
 */
data class BatteryInfo(
    @SerializedName("status")
    val status: BatteryStatus,
    @SerializedName("level")
    val level: Int,
    @SerializedName("pluggedType")
    val pluggedType: ConnectionType?,
    @SerializedName("temperature")
    val temperature: Int?,
)
