package sdk.data.model.systemInfo

data class ThermalInfo(
    val thermalStatus: String
) {
    /**
     * The status is quoted so an empty or padded value stays visible.
     */
    override fun toString(): String =
        "ThermalInfo(\n" +
                "thermalStatus='$thermalStatus')"
}

/** Text of a PowerManager.THERMAL_STATUS_* value. */
fun statusToString(status: Int): String = when (status) {
    0 -> "NONE"
    1 -> "LIGHT"
    2 -> "MODERATE"
    3 -> "SEVERE"
    4 -> "CRITICAL"
    5 -> "EMERGENCY"
    6 -> "SHUTDOWN"
    else -> "UNKNOWN"
}
