/*
 * Receives telephony callbacks for signal strength, service state, data connection state and
 * display info. It forwards each one unchanged to the matching MobileCollector update and keeps no
 * state of its own.
 */
package sdk.network

import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import sdk.network.repository.collectors.mobile.MobileCollector

class TelephonyListener :
    TelephonyCallback(),
    TelephonyCallback.SignalStrengthsListener,
    TelephonyCallback.ServiceStateListener,
    TelephonyCallback.DataConnectionStateListener,
    TelephonyCallback.DisplayInfoListener {

    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
        MobileCollector.updateSignal(signalStrength)
    }

    override fun onServiceStateChanged(serviceState: ServiceState) {
        MobileCollector.updateSimCardServiceMetadata(serviceState)
    }

    /**
     * State and network type are passed on in swapped order, network type first.
     */
    override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
        MobileCollector.updateSimCardNetworkType(networkType, state)
    }

    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
        MobileCollector.updateSimCardDisplayInfo(telephonyDisplayInfo)
    }

}
