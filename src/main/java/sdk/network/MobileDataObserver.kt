package sdk.network

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import sdk.network.repository.collectors.mobile.MobileCollector

/** Follows the "mobile data" switch into MobileCollector's SIM card. */
internal class MobileDataObserver(private val context: Context, handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        val on = Settings.Global.getInt(context.contentResolver, "mobile_data", 1) != 0
        MobileCollector.simCard = MobileCollector.simCard.copy(isMobileDataOn = on)
    }
}
