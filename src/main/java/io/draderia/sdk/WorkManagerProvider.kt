/*
 * Fetches the WorkManager instance, turning any Throwable from getInstance into null for callers
 * to handle.
 */
package io.draderia.sdk

import android.content.Context
import androidx.work.WorkManager

object WorkManagerProvider {
    @JvmStatic
    fun getWorkManagerOrNull(context: Context): WorkManager? {
        return try {
            WorkManager.getInstance(context)
        } catch (_: Throwable) {
            null
        }
    }
}
