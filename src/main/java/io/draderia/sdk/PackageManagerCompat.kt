/*
 * Fetches PackageInfo with the flag form the platform expects: API 33 and later take a
 * PackageInfoFlags built from a long, older versions the deprecated int overload.
 */
package io.draderia.sdk

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

internal fun PackageManager.getPackageInfoCompat(packageName: String, flags: Number): PackageInfo {
    return if (Build.VERSION.SDK_INT >= 33) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags.toInt())
    }
}
