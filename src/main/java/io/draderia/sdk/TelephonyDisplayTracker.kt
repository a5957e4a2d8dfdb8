/*
 * Keeps the latest override network type from TelephonyDisplayInfo for other code to read.
 * register attaches a display-info callback at most once, and only on Android 12 (S) or later. The
 * callback runs on a private single-thread executor and writes the shared value, which
 * getOverrideNetworkType can read from any thread.
 */
package io.draderia.sdk

import android.content.Context
import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TelephonyDisplayTracker {
    /**
     * Volatile because the executor thread writes it while callers read it on other threads; it
     * stays NONE until the first callback arrives.
     */
    @Volatile
    private var overrideNetworkType: Int = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE

    private var registered = false
    private val callbackExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    fun getOverrideNetworkType(): Int = overrideNetworkType

    internal fun reset() {
        registered = false
        overrideNetworkType = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE
    }

    fun register(context: Context) {
        if (registered || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        val result = runCatching {
            tm.registerTelephonyCallback(callbackExecutor, DisplayInfoCallback())
        }
        result.onFailure { error ->
            DraderiaLog.w("TelephonyDisplayTracker: failed to register callback", error)
        }
        if (result.isSuccess) {
            DraderiaLog.d("TelephonyDisplayTracker: started")
        }
        // Set only on success, so a failed attempt can be retried by a later register call.
        registered = result.isSuccess
    }

    private class DisplayInfoCallback : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
        override fun onDisplayInfoChanged(displayInfo: TelephonyDisplayInfo) {
            overrideNetworkType = displayInfo.overrideNetworkType
            DraderiaLog.d("TelephonyDisplayTracker: overrideNetworkType=${getOverrideNetworkType()}")
        }
    }
}
