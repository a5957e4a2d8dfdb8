/*
 * Builds a DeviceInfo from build constants, the default locale and time zone, and the screen's
 * interactive state as read through PowerStateChecker.
 */
package io.draderia.sdk

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no state; each call builds a new DeviceInfo.
 */
internal object DeviceInfoCollector {

    /**
     * Every value is read on each call, so locale, time zone and screen state reflect the moment
     * of collection.
     */
    fun collect(context: Context) = DeviceInfo(
        brand = Build.BRAND,
        country = Locale.getDefault().country,
        device = Build.DEVICE,
        language = Locale.getDefault().language,
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        osApiLevel = Build.VERSION.SDK_INT,
        osVersion = Build.VERSION.RELEASE,
        screenOn = PowerStateChecker.isScreenInteractive(context),
        timezone = TimeZone.getDefault().id,
    )
}
