/*
 * Tracks foreground state from activity start and stop callbacks, using a counter of started
 * activities and the uptime when the count last rose from zero. register hooks it into the
 * Application once; until then the count stays zero and the app reads as background.
 */
package io.draderia.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock

/**
 * Counts started activities; the app is in the foreground while one is started.
 */
internal object AppLifecycleObserver : Application.ActivityLifecycleCallbacks {
    private var registered = false
    private var startedCount = 0

    @Volatile
    private var foregroundSince = 0L

    fun register(context: Context) {
        // A context whose applicationContext is not an Application leaves the observer
        // unregistered.
        val application = context.applicationContext as? Application ?: return
        synchronized(this) {
            if (registered) return
            application.registerActivityLifecycleCallbacks(this)
            registered = true
        }
    }

    fun isInForeground(): Boolean = startedCount > 0

    /** Seconds since the app last came to the foreground; null in the background. */
    fun getForegroundDurationSeconds(): Long? =
        if (isInForeground()) (SystemClock.elapsedRealtime() - foregroundSince) / 1000 else null

    override fun onActivityStarted(activity: Activity) {
        // Only the step from 0 to 1 stamps the time: A starts (1), B starts (2), A stops (1), and
        // the first stamp is kept.
        if (startedCount++ == 0) foregroundSince = SystemClock.elapsedRealtime()
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count at zero for a stop whose start came before registration.
        if (startedCount > 0) startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
