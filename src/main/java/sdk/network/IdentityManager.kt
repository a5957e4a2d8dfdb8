/*
 * Keeps a per-install random UUID in ConfigPrefs and gets it registered through HiveApi. Reading
 * instanceId returns the stored ID, or makes a new one when none is stored or the stored one is
 * older than 180 days. While the is_registered flag is unset, it also launches ensureRegistered on
 * a background IO scope without waiting for it. ensureRegistered rechecks the flag under a mutex,
 * so only one registerDevice call runs at a time. registerDevice stores a REGISTRATION measurement
 * and sets the flag only on success, and getInstance hands out one shared instance.
 */
package sdk.network

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import sdk.data.DeviceRegistration
import sdk.data.enums.MeasurementType
import sdk.network.data.remote.network.HiveApi
import java.util.UUID

// Ensures:
// - Consistent instance IDs via persistent storage
// - Device registration with Hive backend

internal class IdentityManager(
    private val prefs: ConfigPrefs,
    systemInfoCollector: SystemInfoCollector,
    private val dbHelper: CrowdDatabaseHelper,
    usageCollector: StandbyMonitor,
    private val trueTimeCollector: TrueTimeProvider,
) {
    private val permissionCollector: PermissionCollector
    private val systemInfoCollector: SystemInfoCollector
    /**
     * SupervisorJob keeps one failed registration launch from cancelling the scope, so later reads
     * of instanceId can still launch new attempts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A coroutine Mutex rather than a thread lock, because it is held across the suspending
     * registerDevice call.
     */
    private val mutex = Mutex()
    private val logTag = "IdentityManager"

    init {
        this.permissionCollector = PermissionCollector
        this.systemInfoCollector = systemInfoCollector
    }

    val instanceId: String
        // Returns the consistent instance ID
        @Synchronized
        get() {
            // The getter is @Synchronized, so two threads cannot both find no ID and each store a
            // different UUID.
            val storedId = PreferenceUtils.getString(prefs.prefs, "instance_id", null)
            val currentTime = System.currentTimeMillis()
            // 180 days is 15,552,000,000 ms; the L suffix keeps the product in Long, where the
            // same product in Int would overflow.
            val maxIdAgeMillis = 180L * 24 * 60 * 60 * 1000

            val instanceId: String
            // A stored ID with no timestamp reads -1, so its age is currentTime + 1 and it is
            // replaced just as if no ID were stored.
            if (storedId == null ||
                (currentTime - PreferenceUtils.getLong(prefs.prefs, "instance_id_timestamp", -1L)) > maxIdAgeMillis
            ) {
                // Generate new ID if none exists or if older than 180 days
                instanceId = UUID.randomUUID().toString()
                PreferenceUtils.putString(prefs.prefs, "instance_id", instanceId)
                PreferenceUtils.putLong(prefs.prefs, "instance_id_timestamp", currentTime)
                // A fresh ID clears the registration flag so the check below launches registration
                // for the new ID.
                PreferenceUtils.putString(prefs.prefs, "is_registered", false.toString())
            } else {
                instanceId = storedId
            }

            // Check instance ID and register if necessary
            val isRegistered = PreferenceUtils.getBoolean(prefs.prefs, "is_registered")
            if (!isRegistered) {
                // Registration runs in the background, so the ID is returned at once, before the
                // attempt finishes and even if it fails.
                scope.launch {
                    ensureRegistered(instanceId, 0L)
                }
            }
            return instanceId
        }

    // Registers the device for the given instance ID unless it is already registered
    suspend fun ensureRegistered(instanceId: String, uploadIntervalMillis: Long) {
        // Unlocked fast path: once the flag is set, callers return without touching the mutex.
        val isRegistered = PreferenceUtils.getBoolean(prefs.prefs, "is_registered")
        if (isRegistered) {
            return
        }

        mutex.lock()
        try {
            // Re-read under the lock, since another coroutine may have finished registering while
            // this one waited.
            val updatedIsRegistered = PreferenceUtils.getBoolean(prefs.prefs, "is_registered")
            if (!updatedIsRegistered) {
                registerDevice(instanceId)
            }
        } finally {
            // Unlocking in finally means a cancelled or throwing registration does not leave the
            // mutex held.
            mutex.unlock()
        }
    }

    // Registers a device with the Hive API
    private suspend fun registerDevice(instanceId: String) {
        // Every failure, whether thrown or returned as a failed Result, is only logged; the flag
        // stays unset, so the next instanceId read launches another attempt.
        try {
            val systemInfo = systemInfoCollector.collectSystemInfo()
            val generalInfo = systemInfo.generalInfo
            val bucket = StandbyMonitor.standbyBucket
            val timestamp = trueTimeCollector.getTrueTime()
            val permissions = permissionCollector.getGrantedPermissions()

            // Create DeviceRegistration object
            val deviceRegistration = DeviceRegistration(
                instanceId = instanceId,
                standbyBucket = bucket,
                time = timestamp,
                grantedPermissions = permissions,
                appPackageName = generalInfo.appPackageName,
                isScreenInteractive = StandbyMonitor.isDeviceInteractive(),
                generalInfo = generalInfo
            )

            // Attempt to register device
            val result = HiveApi.registerDevice(deviceRegistration)
            // The measurement is inserted before the flag is set, so an exception from the insert
            // lands in the catch and leaves the device unregistered.
            if (result.isSuccess) {
                // Store registration event
                dbHelper.insertMeasurement(
                    MeasurementType.REGISTRATION,
                    deviceRegistration
                )

                // Mark device as registered in preferences on success
                prefs.markRegistered()
            } else {
                // Registration failed, log error
                val exception = result.exceptionOrNull()
                Log.e(logTag, "Failed to register device: ${exception?.message}")
            }
        } catch (e: Exception) {
            Log.e(logTag, "Error during device registration for instanceId: $instanceId", e)
        }
    }

    companion object {
        @Volatile
        internal var instance: IdentityManager? = null

        fun getInstance(
            prefs: ConfigPrefs,
            systemInfoCollector: SystemInfoCollector,
            dbHelper: CrowdDatabaseHelper,
            usageCollector: StandbyMonitor,
            permissionCollector: PermissionCollector,
            trueTimeCollector: TrueTimeProvider
        ): IdentityManager = instance ?: synchronized(this) {
            // Arguments passed on later calls are ignored once an instance exists.
            instance ?: IdentityManager(prefs, systemInfoCollector, dbHelper, usageCollector, trueTimeCollector)
                .also { instance = it }
        }

    }
}
