package sdk.data.model.mobile

import sdk.data.enums.mobile.DuplexMode
import sdk.data.enums.mobile.NetworkType
import sdk.data.enums.mobile.ServiceStatus
import sdk.data.utils.MobileModelFormatter

/**
 * Represents a physical or virtual SIM slot on the device.
 *
 * An immutable snapshot of SIM identity, PLMN parameters, roaming state,
 * registered cells, and system configuration for a specific physical slot.
 *
 * ## Field overview
 * | Field                | Role                               |
 * |----------------------|------------------------------------|
 * | [slotIndex]          | Physical slot index (0-based)      |
 * | [subscriptionId]     | System-wide unique SIM identifier  |
 * | [carrier]            | Display carrier name               |
 * | [mcc], [mnc]         | Home PLMN                          |
 * | [eSIM]               | eSIM vs physical SIM detection     |
 * | [isPrimaryData]      | Primary data SIM flag              |
 * | [country]            | Home network country code          |
 * | [dataRoamingEnabled] | User roaming configuration         |
 * | [networkType]        | Current radio technology           |
 * | [registeredCells]    | Currently registered cells         |
 * | [serviceState]       | Network registration state         |
 * | [roaming]            | Currently roaming                  |
 * | [duplexMode]         | FDD/TDD duplex mode                |
 * | [dataState]          | Mobile data connection state       |
 * | [isMobileDataOn]     | User traffic enablement setting    |
 * | [bandwidths]         | Channel bandwidths                 |
 * | [simState]           | Hardware-level SIM state           |
 * @see CellInformation
 */
data class SimCard(
    /** Physical slot index, 0-based. */
    val slotIndex: Int,

    /** Unique subscription ID assigned by the system. */
    val subscriptionId: Int,

    /** Human-readable carrier name currently assigned to the SIM slot */
    val carrier: String?,

    /** Mobile Country Code (MCC) — first 3 digits of PLMN */
    val mcc: String?,

    /** Mobile Network Code (MNC) — last digits of PLMN */
    val mnc: String?,

    /** Whether slot is eSIM — `null` if unknown */
    val eSIM: Boolean?,

    /** Whether slot is the system's primary data SIM */
    val isPrimaryData: Boolean,

    /** Country code of the SIM card */
    val country: String,

    /**
     * `null` = unavailable.
     * `false` = disabled, `true` = enabled by user.
     */
    val dataRoamingEnabled: Boolean?,

    /** Network radio technology type — see [NetworkType] */
    val networkType: NetworkType = NetworkType.UNKNOWN,

    /** List of currently registered cell towers */
    val registeredCells: List<CellInformation> = emptyList(),

    /** Current service state of the SIM */
    val serviceState: ServiceStatus = ServiceStatus.UNKNOWN,

    /** True if the device is operating on a non-home PLMN */
    val roaming: Boolean = false,

    /** Duplex operation mode — see [DuplexMode] */
    val duplexMode: DuplexMode = DuplexMode.UNKNOWN,

    /** Mobile data connection state */
    val dataState: MobileDataState?,

    /** Whether mobile data is switched on, `null` if unknown */
    val isMobileDataOn: Boolean?,

    /** Channel bandwidths */
    val bandwidths: List<Int>? = emptyList(),

    /** Hardware-level SIM state — see [SimState] */
    val simState: SimState? = SimState.UNKNOWN

) {
    /**
     * Returns a visually formatted multi-line string containing a comprehensive
     * technical overview of the SIM card and its associated cells. 
     * Optimized for terminal logs using compact metadata rows and indentation.
     */
    override fun toString(): String = buildString {
        // dataState, isMobileDataOn, bandwidths and simState are never printed here.
        appendLine("SimCard {")
        
        // --- Identity & PLMN ---
        appendLine("  Identity: Slot=$slotIndex, SubID=$subscriptionId, Carrier='$carrier' ($country)")
        // Only eSIM falls back to "Unknown"; a null mcc or mnc prints as the text "null" through
        // the string template.
        appendLine("  PLMN: MCC=$mcc, MNC=$mnc, eSIM=${eSIM ?: "Unknown"}")

        // --- Network & State (Compacted into a single row) ---
        val stateRow = MobileModelFormatter.joinCompact(
            "Service: ${serviceState.label}",
            if (roaming) "ROAMING" else "Home",
            "Data: ${if (isPrimaryData) "PRIMARY" else "Standby"}",
            "Roaming-Cfg: ${when(dataRoamingEnabled) { true -> "Enabled"; false -> "Disabled"; null -> "Unknown" }}"
        )
        // The "Data:" entry reports isPrimaryData, not dataState, and "Roaming-Cfg" is the user
        // setting, separate from the live roaming flag.
        appendLine("  State: $stateRow")
        appendLine("  Radio: Type=${networkType.label}, Duplex=${duplexMode.label}")

        // --- Registered Cells (Immediate without blank lines) ---
        if (registeredCells.isNotEmpty()) {
            // Together with the empty appendLine below, this writes the header and one line break,
            // so the first cell follows directly with no blank line between.
            append("  Registered Cells (${registeredCells.size}):")
            appendLine("")
            // Cells print in list order, each passed whole through MobileModelFormatter.indent, so
            // a multi-line cell stays nested under this header.
            registeredCells.forEach { cell ->
                // Indent the nested CellInformation toString for visual hierarchy
                appendLine(MobileModelFormatter.indent(cell.toString()))
            }
        } else {
            // An empty list still gets a line, so the cells section is always present.
            appendLine("  Registered Cells: None")
        }

        // Uses append, not appendLine, so the string never ends in a line break and the caller
        // decides what follows the closing brace.
        append("}")
    }
}
