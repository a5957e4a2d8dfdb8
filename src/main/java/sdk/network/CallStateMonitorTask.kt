package sdk.network

import kotlinx.coroutines.delay

import sdk.data.enums.mobile.NetworkType
import sdk.data.model.voice.CallState

/**
 * Polls telephony state once per second and tracks when a call starts and ends.
 */
class CallStateMonitorTask {

    /**
     * Never returns normally. It ends only on cancellation or a thrown exception, including when a
     * required collector is null.
     */
    suspend fun run() {
        (VoiceCallCollector.getTrueTimeCollector()
            ?: throw UninitializedPropertyAccessException("lateinit property trueTimeCollector has not been initialized")).fetchNtpTime()

        while (true) {
            // Get REAL call state from TelephonyManager
            val telephonyManager = VoiceCallCollector.getTelephonyManager()
            // Call state and network type are read fresh on every poll.
            VoiceCallCollector.setCallState(CallState.fromInt((telephonyManager
                ?: throw UninitializedPropertyAccessException("lateinit property telephonyManager has not been initialized")).callState))
            VoiceCallCollector.setNetworkType(NetworkType.fromInt((VoiceCallCollector.getTelephonyManager()
                ?: throw UninitializedPropertyAccessException("lateinit property telephonyManager has not been initialized")).networkType))

            val callState = VoiceCallCollector.getCallState()
            // Check whether the phone is ringing or on a call
            // TelephonyManager.CALL_STATE_OFFHOOK = someone is on a call
            if (callState!= CallState.CALL_STATE_IDLE) {
                // Only capture snapshot when call just started (wasn't already active)
                if (!VoiceCallCollector.isCallActive) {
                    // Start of a call: state is reset and the snapshot captured only on the first
                    // non-idle poll.
                    VoiceCallCollector.instance?.let { VoiceCallCollector.resetAll(it) }
                    VoiceCallCollector.setPreviousNetworkType(VoiceCallCollector.getNetworkType())
                    VoiceCallCollector.setCallType(VoiceCallCollector.instance?.getCurrentCallType(context = VoiceCallCollector.instance!!))
                    VoiceCallCollector.setConnectivityType((VoiceCallCollector.getConnectivityCollector()
                        ?: throw UninitializedPropertyAccessException("lateinit property connectivityCollector has not been initialized")).getCurrentConnectivityInfo().type)
                    VoiceCallCollector.instance?.let { VoiceCallCollector.captureCallStart(context = it) }
                }
                // Set after the start capture, so later polls of the same call skip it.
                VoiceCallCollector.setCallActive(true)
                // Recorded on every non-idle poll, about once per second.
                VoiceCallCollector.instance?.let { VoiceCallCollector.recordCallUpdate(context = it) }
                (VoiceCallCollector.getVoiceCallSnapshot()
                    ?: throw UninitializedPropertyAccessException("lateinit property voiceCallSnapshot has not been initialized")).duration
            } else if(VoiceCallCollector.getPreviousCallState()== CallState.CALL_STATE_OFFHOOK || VoiceCallCollector.getPreviousCallState()== CallState.CALL_STATE_RINGING) {
                // Update metadata at the END of the call
                VoiceCallCollector.instance?.let { VoiceCallCollector.captureCallEnd(context = it) }

                // Cleared after the end capture, so the next ringing or off-hook poll starts a new
                // call.
                VoiceCallCollector.setCallActive(false)

                VoiceCallCollector.setPreviousCallState(VoiceCallCollector.getCallState())
                VoiceCallCollector.setPreviousNetworkType(VoiceCallCollector.getNetworkType())
                    (VoiceCallCollector.getVoiceCallSnapshot()
                        ?: throw UninitializedPropertyAccessException("lateinit property voiceCallSnapshot has not been initialized")).duration

            } else{
                // Mark call as ended

                if(VoiceCallCollector.getCallState() == CallState.CALL_STATE_IDLE) {
                    VoiceCallCollector.setCallActive(false)

                }
            }

            // Suspends for 1000 ms, and cancelling the coroutine stops the loop here.
            delay(1000)
        }
    }
}
