/*
 * Holds one snapshot of device RAM and per-process PSS figures, with a text form that puts each
 * figure on its own line.
 */
package sdk.data.model.systemInfo

data class MemoryInfo(
    val totalRamBytes: Long?,
    val availRamBytes: Long,
    val isLowMemory: Boolean,
    val memoryClassMb: Int,
    val largeMemoryClassMb: Int,
    val processPssKb: Int,
    val dalvikPssKb: Int,
    val nativePssKb: Int,
    val graphicsPssKb: Int?
) {
    /**
     * Nullable totalRamBytes and graphicsPssKb print as null when absent, and each value prints
     * unconverted in the unit its field name carries.
     */
    override fun toString(): String =
        "MemoryInfo(\n" +
                "totalRamBytes=$totalRamBytes\n" +
                "availRamBytes=$availRamBytes\n" +
                "isLowMemory=$isLowMemory\n" +
                "memoryClassMb=$memoryClassMb\n" +
                "largeMemoryClassMb=$largeMemoryClassMb\n" +
                "processPssKb=$processPssKb\n" +
                "dalvikPssKb=$dalvikPssKb\n" +
                "nativePssKb=$nativePssKb\n" +
                "graphicsPssKb=$graphicsPssKb)"
}
