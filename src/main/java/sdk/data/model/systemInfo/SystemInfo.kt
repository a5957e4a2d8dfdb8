/*
 * Groups the battery, general, memory and thermal snapshots into one value.
 */
package sdk.data.model.systemInfo

data class SystemInfo(
    val batteryInfo: BatteryInfo,
    val generalInfo: GeneralInfo,
    val memoryInfo: MemoryInfo,
    val thermalInfo: ThermalInfo
)  {
    /**
     * Blank lines separate the parts because the nested MemoryInfo and ThermalInfo texts already
     * span several lines.
     */
    override fun toString(): String =
        "SystemInfo(\n" +
                "\nbatteryInfo=$batteryInfo" +
                "\n\ngeneralInfo=$generalInfo" +
                "\n\nmemoryInfo=$memoryInfo" +
                "\n\nthermalInfo=$thermalInfo)"
}
