package sdk.data.enums.mobile

import android.telephony.ServiceState

/** Registration state of the SIM (ServiceState.getState). */
enum class ServiceStatus(val label: String) {
    IN_SERVICE("In service"),
    OUT_OF_SERVICE("Out of service"),
    EMERGENCY_ONLY("Emergency only"),
    POWER_OFF("Power off"),
    UNKNOWN("Unknown");

    companion object {
        fun fromInt(state: Int): ServiceStatus = when (state) {
            ServiceState.STATE_IN_SERVICE -> IN_SERVICE
            ServiceState.STATE_OUT_OF_SERVICE -> OUT_OF_SERVICE
            ServiceState.STATE_EMERGENCY_ONLY -> EMERGENCY_ONLY
            ServiceState.STATE_POWER_OFF -> POWER_OFF
            else -> UNKNOWN
        }
    }
}
