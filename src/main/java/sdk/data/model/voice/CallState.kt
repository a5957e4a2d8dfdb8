package sdk.data.model.voice

import android.telephony.TelephonyManager

/** Phone call state (TelephonyManager.CALL_STATE_*). */
enum class CallState {
    CALL_STATE_IDLE,
    CALL_STATE_RINGING,
    CALL_STATE_OFFHOOK;

    companion object {
        fun fromInt(state: Int): CallState = when (state) {
            TelephonyManager.CALL_STATE_RINGING -> CALL_STATE_RINGING
            TelephonyManager.CALL_STATE_OFFHOOK -> CALL_STATE_OFFHOOK
            else -> CALL_STATE_IDLE
        }
    }
}
