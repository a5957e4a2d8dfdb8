/*
 * Carries one snapshot of battery readings, with every field nullable so that a reading that could
 * not be obtained stays null instead of taking a made-up value. Its toString prints one property
 * per line.
 */
package sdk.data.model.systemInfo

/**
 * All sixteen properties are nullable, so the generated equals, hashCode and copy treat null as an
 * ordinary value.
 */
data class BatteryInfo(
    val percent: Int?,
    val level: Int?,
    val scale: Int?,
    val isCharging: Boolean?,
    val chargeStatus: Int?,
    val plugType: Int?,
    val health: Int?,
    val temperatureC: Float?,
    val voltageMv: Int?,
    val technology: String?,
    val present: Boolean?,
    val isPowerSaveMode: Boolean?,
    val chargeCounterUah: Int?,
    val currentNowUa: Int?,
    val currentAvgUa: Int?,
    val energyNwh: Long?
) {
    /**
     * Replaces the single-line data-class output; a null prints as the text null, and the closing
     * parenthesis follows energyNwh on the same line.
     */
    override fun toString(): String {
        return "BatteryInfo(\n" +
                "percent=$percent\n" +
                "level=$level\n" +
                "scale=$scale\n" +
                "isCharging=$isCharging\n" +
                "chargeStatus=$chargeStatus\n" +
                "plugType=$plugType\n" +
                "health=$health\n" +
                "temperatureC=$temperatureC\n" +
                "voltageMv=$voltageMv\n" +
                "technology=$technology\n" +
                "present=$present\n" +
                "isPowerSaveMode=$isPowerSaveMode\n" +
                "chargeCounterUah=$chargeCounterUah\n" +
                "currentNowUa=$currentNowUa\n" +
                "currentAvgUa=$currentAvgUa\n" +
                "energyNwh=$energyNwh" +
                ")"
    }
}
