/*
 * Both lookups pass the same int flags on every API level, widened to Long for the flags objects
 * used from TIRAMISU. Like the calls they wrap, they throw NameNotFoundException for an unknown
 * package.
 */
package com.ixdatra.extensions

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * The flags overloads exist only from API 33; older versions take the int flags.
 */
internal fun PackageManager.getCompatApplicationInfo(packageName: String, flags: Int): ApplicationInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags.toLong()))
    } else {
        getApplicationInfo(packageName, flags)
    }

/**
 * Makes the same API-level split as getCompatApplicationInfo, for package info.
 */
internal fun PackageManager.getCompatPackageInfo(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }
