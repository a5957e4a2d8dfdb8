/*
 * Builds one AppInfo snapshot from several collaborators: location permission, foreground time and
 * state, and version data read from package info.
 */
package io.draderia.sdk

import android.content.Context
import android.content.pm.PackageInfo

object AppInfoCollector {
    fun collectAppInfo(context: Context): AppInfo {
        // Package info may be null, and then both version fields stay null.
        val packageInfo: PackageInfo? = PackageUtils.getPackageInfo(context, 0)

        return AppInfo(
            locationInfo = LocationPermissionChecker.checkLocationPermission(context),
            foregroundDuration = AppLifecycleObserver.getForegroundDurationSeconds(),
            processImportance = if (AppLifecycleObserver.isInForeground())
                ProcessImportance.FOREGROUND else ProcessImportance.BACKGROUND,
            appVersionCode = packageInfo?.getVersionCode(),
            appVersionName = packageInfo?.versionName
        )
    }
}
