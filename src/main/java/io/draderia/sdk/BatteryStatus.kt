/*
 * Maps Android battery status and plug codes to enums serialized by name; lookups match a code
 * exactly.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/** BatteryManager.BATTERY_STATUS_* codes. */
enum class BatteryStatus(val code: Int) {
    @SerializedName("UNKNOWN") UNKNOWN(1),
    @SerializedName("CHARGING") CHARGING(2),
    @SerializedName("DISCHARGING") DISCHARGING(3),
    @SerializedName("NOT_CHARGING") NOT_CHARGING(4),
    @SerializedName("FULL") FULL(5);

    /**
     * Example: fromCode(5) gives FULL, and fromCode(-1) gives UNKNOWN through the fallback.
     */
    companion object {
        /** A missing (-1) or unlisted code gives UNKNOWN. */
        fun fromCode(code: Int): BatteryStatus = entries.find { it.code == code } ?: UNKNOWN
    }
}

/** BatteryManager.BATTERY_PLUGGED_* codes. */
enum class ConnectionType(val code: Int) {
    @SerializedName("AC") AC(1),
    @SerializedName("USB") USB(2),
    @SerializedName("WIRELESS") WIRELESS(4),
    @SerializedName("DOCK") DOCK(8);

    /**
     * Matching is exact, so a combined value such as 3 gives null rather than AC or USB.
     */
    companion object {
        /** Unplugged (0), missing (-1) or unlisted codes give null. */
        fun fromCode(code: Int): ConnectionType? = entries.find { it.code == code }
    }
}
