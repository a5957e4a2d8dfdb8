package sdk.data.model.mobile

/** SIM state together with the service state of a present SIM. */
enum class SimState {
    SIM_STATE_ABSENT,
    SIM_STATE_UNKNOWN,
    SIM_STATE_PRESENT_AIRPLANE_MODE_ON,
    STATE_IN_SERVICE,
    STATE_OUT_OF_SERVICE,
    STATE_EMERGENCY_ONLY,
    STATE_POWER_OFF,
    UNKNOWN
}
