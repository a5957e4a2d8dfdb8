/*
 * Lists the SIM and service states a record can report. Gson writes each one as the string given
 * in its SerializedName.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps each JSON string equal to these names even if a constant is renamed.
 */
enum class SimState {
    @SerializedName("ABSENT") ABSENT,
    @SerializedName("AIRPLANE_MODE") AIRPLANE_MODE,
    @SerializedName("EMERGENCY_ONLY") EMERGENCY_ONLY,
    @SerializedName("IN_SERVICE") IN_SERVICE,
    @SerializedName("OUT_OF_SERVICE") OUT_OF_SERVICE,
    @SerializedName("POWER_OFF") POWER_OFF,
    @SerializedName("UNKNOWN") UNKNOWN
}
