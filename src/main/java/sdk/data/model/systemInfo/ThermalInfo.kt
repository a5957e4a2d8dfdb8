/*
 * Stores a thermal status as a text label, and maps PowerManager thermal status codes to those
 * labels.
 */
package sdk.data.model.systemInfo

import android.os.PowerManager

data class ThermalInfo(
    val thermalStatus: String
) {
    /**
     * Puts the label in single quotes after a line break, like the other info classes' multi-line
     * text.
     */
    override fun toString(): String =
        "ThermalInfo(\n" +
                "thermalStatus='$thermalStatus')"
}

/** Text of a PowerManager.THERMAL_STATUS_* value. */
fun statusToString(status: Int): String = when (status) {
    // Any code not listed here, such as a negative value, yields UNKNOWN rather than throwing.
    PowerManager.THERMAL_STATUS_NONE -> "NONE"
    PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
    PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
    PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
    PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
    PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
    PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
    else -> "UNKNOWN"
}
