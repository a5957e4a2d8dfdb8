package sdk.network

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.PowerManager

import sdk.data.enums.StandbyBucket

object StandbyMonitor {
    private var appContext: Context? = null
    private lateinit var usageStatsManager: UsageStatsManager
    private lateinit var powerManager: PowerManager

    /**
     * Initialize the utility with an application-scoped context.
     * Safe to call multiple times; only the first call takes effect.
     */
    fun init(appContext: Context): StandbyMonitor {
        // Only the first context is kept. Later calls change nothing and return the same object.
        if (this.appContext == null) {
            this.appContext = appContext
            usageStatsManager = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        }
        return this
    }

    /**
     * Returns the current standby bucket of the app.
     */
    val standbyBucket: StandbyBucket
        get() {
            // Reading this before init throws UninitializedPropertyAccessException. Bucket values
            // not listed below map to UNKNOWN.
            return when (usageStatsManager.appStandbyBucket) {
                // The exempted (5) and never (50) buckets have no public SDK constants
                5 -> StandbyBucket.EXEMPTED
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> StandbyBucket.ACTIVE
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> StandbyBucket.WORKING_SET
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> StandbyBucket.FREQUENT
                UsageStatsManager.STANDBY_BUCKET_RARE -> StandbyBucket.RARE
                UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> StandbyBucket.RESTRICTED
                50 -> StandbyBucket.NEVER
                else -> StandbyBucket.UNKNOWN
            }
        }

    /**
     * Returns whether the device screen is interactive.
     * True if screen is on (user interacting)
     */
    fun isDeviceInteractive(): Boolean? {
        // Before init, powerManager is unset and the resulting exception is caught here, so this
        // returns null rather than throwing.
        return try {
            powerManager.isInteractive
        } catch (e: Exception) {
            null // Return null if unable to determine
        }
    }
}
