/*
 * Polls the telephony call state once a second and turns its changes into call start, update and
 * end events on VoiceCallCollector, whose shared fields carry state from one tick to the next. run
 * fetches NTP time first and then loops without end. A non-idle state starts a call only while
 * isCallActive is false, and every non-idle tick records an update. The first idle tick after
 * ringing or off-hook captures the end. previousCallState decides which branch an idle tick takes.
 */
package sdk.network

import android.content.Context
import kotlinx.coroutines.delay

import sdk.data.enums.mobile.NetworkType
import sdk.data.model.voice.CallState

class CallStateMonitorTask(private val context: Context) {

    /**
     * Never returns normally; it ends by an exception, either a missing collector field or
     * cancellation of the coroutine at delay.
     */
    suspend fun run() {
        (VoiceCallCollector.trueTimeCollector
            ?: throw UninitializedPropertyAccessException("lateinit property trueTimeCollector has not been initialized")).fetchNtpTime()

        while (true) {
            // Get REAL call state from TelephonyManager
            val telephonyManager = VoiceCallCollector.telephonyManager
            // Both values are re-read on every tick, so the branches below see the current state
            // and network type.
            VoiceCallCollector.callState = CallState.fromInt((telephonyManager
                ?: throw UninitializedPropertyAccessException("lateinit property telephonyManager has not been initialized")).callState)
            VoiceCallCollector.networkType = NetworkType.fromInt((VoiceCallCollector.telephonyManager
                ?: throw UninitializedPropertyAccessException("lateinit property telephonyManager has not been initialized")).networkType)

            val callState = VoiceCallCollector.callState
            // Check whether the phone is ringing or on a call
            // TelephonyManager.CALL_STATE_OFFHOOK = someone is on a call
            if (callState!= CallState.CALL_STATE_IDLE) {
                // Only capture snapshot when call just started (wasn't already active)
                if (!VoiceCallCollector.isCallActive) {
                    // Runs only on the first non-idle tick. In ringing followed by off-hook, the
                    // off-hook tick finds isCallActive true and continues the same call.
                    VoiceCallCollector.resetAll()
                    VoiceCallCollector.previousNetworkType = VoiceCallCollector.networkType
                    VoiceCallCollector.callType = VoiceCallCollector.getCurrentCallType(context = context)
                    VoiceCallCollector.connectivityType = (VoiceCallCollector.connectivityCollector
                        ?: throw UninitializedPropertyAccessException("lateinit property connectivityCollector has not been initialized")).currentConnectivityInfo.type
                    VoiceCallCollector.captureCallStart(context = context)
                }
                VoiceCallCollector.isCallActive = true
                // Storing the non-idle state lets the next idle tick reach the end branch.
                VoiceCallCollector.previousCallState = callState
                VoiceCallCollector.recordCallUpdate(context = context)
                (VoiceCallCollector.voiceCallSnapshot
                    ?: throw UninitializedPropertyAccessException("lateinit property voiceCallSnapshot has not been initialized")).duration
            } else if(VoiceCallCollector.previousCallState== CallState.CALL_STATE_OFFHOOK || VoiceCallCollector.previousCallState== CallState.CALL_STATE_RINGING) {
                // Update metadata at the END of the call
                VoiceCallCollector.captureCallEnd(context = context)

                VoiceCallCollector.isCallActive = false

                // callState is idle here, so the next idle tick falls to the last branch and the
                // end is captured only once per call.
                VoiceCallCollector.previousCallState = VoiceCallCollector.callState
                VoiceCallCollector.previousNetworkType = VoiceCallCollector.networkType
                    (VoiceCallCollector.voiceCallSnapshot
                        ?: throw UninitializedPropertyAccessException("lateinit property voiceCallSnapshot has not been initialized")).duration

            } else{
                // Mark call as ended

                if(VoiceCallCollector.callState == CallState.CALL_STATE_IDLE) {
                    VoiceCallCollector.isCallActive = false

                }
            }

            delay(1000)
        }
    }
}
