/*
 * Context shortcuts for system services, the application object, package info, permission checks
 * and main-process detection. The service lookup yields null when the service has the wrong type,
 * and the package lookup yields null on any exception.
 */
package com.ixdatra.extensions

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Process
import com.ixdatra.utils.CurrentProcess

internal inline fun <reified T: Any> Context.getService(name: String): T? {
    return getSystemService(name) as? T
}

/**
 * Throws ClassCastException if the application context is not an Application.
 */
internal val Context.application: Application
    get() = applicationContext as Application

internal val Context.packageInfo: PackageInfo?
    get() = getPackageInfo(0)

internal inline fun Context.getPackageInfo(flags: Int): PackageInfo? =
    runCatching { packageManager.getCompatPackageInfo(packageName, flags) }.getOrNull()

/**
 * Returns false for an empty list.
 */
internal inline fun Context.hasAnyPermission(vararg list: String): Boolean {
    return list.any { hasPermission(it) }
}

internal inline fun Context.hasPermission(name: String): Boolean {
    // Checks against this process's own pid and uid.
    return checkPermission(name, Process.myPid(), Process.myUid()) == PERMISSION_GRANTED
}

internal fun Context.isMainProcess(): Boolean {
    return CurrentProcess.isMainProcess(this)
}
