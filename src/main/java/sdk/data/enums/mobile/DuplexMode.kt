package sdk.data.enums.mobile

import android.telephony.ServiceState

/** Duplex mode of the serving cell (ServiceState.getDuplexMode). */
enum class DuplexMode(val label: String) {
    UNKNOWN("Unknown"),
    FDD("FDD"),
    TDD("TDD");

    companion object {
        fun fromInt(mode: Int): DuplexMode = when (mode) {
            ServiceState.DUPLEX_MODE_FDD -> FDD
            ServiceState.DUPLEX_MODE_TDD -> TDD
            else -> UNKNOWN
        }
    }
}
