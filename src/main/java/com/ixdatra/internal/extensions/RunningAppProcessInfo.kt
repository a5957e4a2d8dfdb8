package com.ixdatra.internal.extensions

import android.app.ActivityManager
import android.content.Context

/**
 * The main process carries the package name as its process name.
 */
internal fun ActivityManager.RunningAppProcessInfo.matchesPackageName(context: Context): Boolean =
    processName == context.packageName
