/*
 * Looks up this process among the ActivityManager's running app processes to tell whether it is
 * the app's main process.
 */
package com.ixdatra.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.ixdatra.internal.extensions.matchesPackageName

internal object CurrentProcess {

    fun findCurrentProcessInfo(context: Context): ActivityManager.RunningAppProcessInfo? {
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }
    }

    fun isMainProcess(context: Context): Boolean {
        val processInfo = findCurrentProcessInfo(context)
        // If the manager, the process list or this process's entry is missing, the process is
        // treated as main.
        return processInfo?.matchesPackageName(context) ?: true
    }
}
