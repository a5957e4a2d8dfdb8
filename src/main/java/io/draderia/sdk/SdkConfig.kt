/*
 * Two small gates. SdkConfig reads an on/off flag from the app's manifest meta-data, and RunGuard
 * lets a caller claim a single run slot atomically.
 */
package io.draderia.sdk

import android.content.pm.PackageManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK runs unless the app's manifest sets meta-data `io.draderia.sdk.enabled` to false.
 */
internal class SdkConfig {
    /**
     * An absent meta-data bundle or any failure to read it yields true, so the SDK is off only
     * when the flag is explicitly false.
     */
    fun isEnabled(): Boolean = runCatching {
        val context = Draderia.context
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean("io.draderia.sdk.enabled", true)
    }.getOrNull() ?: true
}

/** Lets one run in at a time. */
internal class RunGuard {
    private val running = AtomicBoolean(false)

    fun isRunning(): Boolean = running.get()

    /**
     * compareAndSet succeeds for only one caller; later callers get false until release is called.
     */
    fun tryAcquire(): Boolean = running.compareAndSet(false, true)

    fun release() = running.set(false)
}
