package io.draderia.sdk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

internal object BatteryReader {
    private fun batteryChangedFilter(): IntentFilter =
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)

    fun read(context: Context): BatteryInfo? {
        // With a null receiver the current sticky broadcast is returned and nothing is registered;
        // null if none exists.
        val intent = context.registerReceiver(null, batteryChangedFilter()) ?: return null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, level 45 and scale 50 give 90; a missing or invalid level or scale gives 0.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale) else 0

        val pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1).let {
            ConnectionType.fromCode(it)
        }

        // Int.MIN_VALUE marks a missing extra, so any real reading, even a negative one, is kept.
        val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            .let { if (it != Int.MIN_VALUE) it else null }

        return BatteryInfo(
            status = BatteryStatus.fromCode(status),
            level = percent,
            pluggedType = pluggedType,
            temperature = temperature,
        )
    }
}
