/*
 * A PhoneStateListener that handles one event and forwards each new signal strength to
 * MobileCollector, for releases before API 31.
 */
package sdk.network.repository.collectors.mobile

import android.telephony.PhoneStateListener
import android.telephony.SignalStrength

/** Before API 31: the signal callbacks that TelephonyListener gets on newer releases. */
@Suppress("DEPRECATION")
internal class PhoneListener : PhoneStateListener() {
    @Deprecated("Deprecated in Java")
    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
        // The reading is passed on as received, with no filtering or copying here.
        MobileCollector.updateSignal(signalStrength)
    }
}
