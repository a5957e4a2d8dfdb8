/*
 * Builds a Device description from the default locale, the default time zone, android.os.Build
 * constants and an emulator check, reading fresh values on each call without needing a Context.
 */
package com.ixdatra.models.factories

import android.os.Build
import com.ixdatra.models.Device
import com.ixdatra.utils.EmulatorDetector
import java.util.Locale
import java.util.TimeZone

object DeviceInfoFactory {

    fun create(): Device {
        // systemName holds the release string, while systemVersion holds the numeric SDK level.
        return Device(
            country = Locale.getDefault().country,
            device = Build.DEVICE,
            isEmulator = EmulatorDetector.isEmulator(),
            fingerprint = Build.FINGERPRINT,
            language = Locale.getDefault().language,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            platform = "android",
            systemName = Build.VERSION.RELEASE,
            systemVersion = Build.VERSION.SDK_INT,
            timeZone = TimeZone.getDefault().id
        )
    }
}
