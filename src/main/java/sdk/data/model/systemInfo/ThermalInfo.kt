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
