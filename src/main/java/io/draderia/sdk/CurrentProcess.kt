package io.draderia.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Process

internal object CurrentProcess {

    /**
     * Returns process info for the current pid or null if not found.
     */
    fun findCurrentProcessInfo(context: Context): ActivityManager.RunningAppProcessInfo? {
        val currentPid = Process.myPid()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        return activityManager.runningAppProcesses?.find { it.pid == currentPid }
    }

    /**
     * Returns true if the current process is allowed to run.
     */
    fun isCurrentProcessAllowed(context: Context): Boolean {
        val processInfo = findCurrentProcessInfo(context)
        // Allowed when the process cannot be found, including when ActivityManager or its process
        // list is unavailable. Otherwise only the main process is allowed.
        return (processInfo == null ||
            ProcessUtils.isMainProcess(processInfo, context))
    }
}
