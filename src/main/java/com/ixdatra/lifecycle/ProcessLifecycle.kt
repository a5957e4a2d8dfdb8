/*
 * Passes app-wide foreground and background transitions from the process lifecycle to listeners,
 * and launches an asset sync on each transition. initialize runs only once. It first stores the
 * application context that the observer uses, then asks Ixdatra to launch a sync when
 * initialization completes if the app is in the foreground, and finally attaches the observer.
 * isForeground reads the process lifecycle state directly, so it needs no initialization.
 */
package com.ixdatra.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixdatra.Ixdatra
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.lifecycle.api.AssetSyncLauncher
import java.util.concurrent.CopyOnWriteArraySet

object ProcessLifecycle {

    abstract class Listener {

        open fun onForeground() {}

        open fun onBackground() {}
    }

    private var context: Context? = null

    private val initialized: AtomicFlag = AtomicFlag()

    private val listeners: MutableSet<Listener> = CopyOnWriteArraySet()

    private val lifecycle: Lifecycle
        get() = ProcessLifecycleOwner.get().lifecycle

    private val lifecycleObserver = object : DefaultLifecycleObserver {

        override fun onStart(owner: LifecycleOwner) {
            context?.let { AssetSyncLauncher.instance.launchSync(it) }
            listeners.forEach { it.onForeground() }
        }

        override fun onStop(owner: LifecycleOwner) {
            context?.let { AssetSyncLauncher.instance.launchSync(it) }
            listeners.forEach { it.onBackground() }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun addListener(listener: Listener, notifyImmediately: Boolean = false) {
        listeners.add(listener)

        // With notifyImmediately, the new listener also gets one call right away that matches the
        // current state, for example onBackground while the process is only CREATED.
        if (!notifyImmediately) return

        if (isForeground) {
            listener.onForeground()
        } else {
            listener.onBackground()
        }
    }

    @JvmStatic
    val isForeground: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    internal fun initialize(context: Context) {
        if (!initialized.set()) return

        ProcessLifecycle.context = context.applicationContext

        Ixdatra.waitForInitialization {
            AssetSyncLauncher.instance.launchIfForeground(context.applicationContext)
        }

        // An observer added while the lifecycle is already STARTED gets onStart at once, so a sync
        // launch and a foreground event follow immediately.
        lifecycle.addObserver(lifecycleObserver)
    }
}
