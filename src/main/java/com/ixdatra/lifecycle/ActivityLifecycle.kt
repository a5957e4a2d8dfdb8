/*
 * Follows every activity through Application lifecycle callbacks. Each forwarded callback launches
 * an asset sync and then passes the event to the registered listeners, while start and resume also
 * record the current activity and stop clears it. initialize(Context) registers the callbacks only
 * once, and it can seed current from an Activity context. Because the listener set is
 * copy-on-write, each dispatch loops over a snapshot, so adding or removing a listener while
 * events are being delivered does not change the loop that is already running.
 */
package com.ixdatra.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.kotlin.WeakReferenceDelegate
import com.ixdatra.lifecycle.api.AssetSyncLauncher
import java.util.concurrent.CopyOnWriteArraySet

object ActivityLifecycle {

    /**
     * Every hook has an empty default, so a subclass overrides only the events it needs.
     */
    abstract class Listener {
        open fun onCreate(activity: Activity) {}
        open fun onStart(activity: Activity) {}
        open fun onResume(activity: Activity) {}
        open fun onPause(activity: Activity) {}
        open fun onStop(activity: Activity) {}
        open fun onDestroy(activity: Activity) {}
    }

    private val initialized: AtomicFlag = AtomicFlag()

    private val listeners: MutableSet<Listener> = CopyOnWriteArraySet()

    internal fun initialize(app: Application) {
        if (!initialized.set()) return
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Only this object writes it: start and resume set it, and stopping that same activity clears
     * it.
     */
    @JvmStatic
    var current: Activity? by WeakReferenceDelegate()
        private set

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Every callback except save-instance-state launches an asset sync before it notifies
     * listeners.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            AssetSyncLauncher.instance.launchSync(activity)
            listeners.forEach { it.onCreate(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            AssetSyncLauncher.instance.launchSync(activity)
            listeners.forEach { it.onPause(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            AssetSyncLauncher.instance.launchSync(activity)
            this@ActivityLifecycle.current = activity

            listeners.forEach { it.onResume(activity) }
        }

        override fun onActivityStarted(activity: Activity) {
            AssetSyncLauncher.instance.launchSync(activity)
            this@ActivityLifecycle.current = activity

            listeners.forEach { it.onStart(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            AssetSyncLauncher.instance.launchSync(activity)

            // In an A to B transition, B starts before A stops, so current is cleared only if it
            // still holds the stopping activity, and B is kept.
            if (this@ActivityLifecycle.current == activity) {
                this@ActivityLifecycle.current = null
            }

            listeners.forEach { it.onStop(activity) }
        }

        // Saving instance state is not forwarded to listeners or the sync.
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

        override fun onActivityDestroyed(activity: Activity) {
            AssetSyncLauncher.instance.launchSync(activity)
            listeners.forEach { it.onDestroy(activity) }
        }
    }

    internal fun initialize(context: Context) {
        // A value already recorded by the callbacks is never overwritten by the context passed
        // here.
        if (current == null && context is Activity) {
            current = context
        }

        // The application context must be an Application or the cast throws; registration then
        // goes through the once-only overload.
        val application = context.applicationContext as Application
        initialize(application)
    }
}
