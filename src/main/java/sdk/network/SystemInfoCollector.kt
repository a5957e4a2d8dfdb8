/*
 * Gathers a one-shot device snapshot of battery, device, build and app identity, RAM and process
 * memory, and thermal state into a SystemInfo. initialize must run first: it stores the
 * application context and the activity, power and battery services once, and later calls keep the
 * first context. collect runs the same gathering, drops the result and reports STARTED. Battery
 * values come from the sticky ACTION_BATTERY_CHANGED intent plus BatteryManager properties, and
 * each missing or sentinel reading becomes null rather than being passed on. TestResultRecorder
 * also calls collectGeneralInfo directly.
 */
package sdk.network

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import sdk.data.model.systemInfo.BatteryInfo
import sdk.data.model.systemInfo.GeneralInfo
import sdk.data.model.systemInfo.LocationProvider
import sdk.data.model.systemInfo.MemoryInfo
import sdk.data.model.systemInfo.SystemInfo
import sdk.data.model.systemInfo.ThermalInfo
import sdk.data.model.systemInfo.statusToString

object SystemInfoCollector : Collector() {

    override suspend fun onStop() {
    }

    override suspend fun collect(): CollectionState {
        collectSystemInfo()
        return CollectionState.STARTED
    }

    /**
     * Set only by initialize; collectSystemInfo and collectGeneralInfo read it, so calling either
     * first throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var activityManager: ActivityManager
    /**
     * Nullable because getSystemService may return null; thermal status then falls back to
     * THERMAL_STATUS_NONE.
     */
    private var powerManager: PowerManager? = null
    /**
     * When null, the percent fallback and every current, charge and energy reading below become
     * null.
     */
    private var batteryManager: BatteryManager? = null

    fun initialize(appContext: Context): SystemInfoCollector {
        // This guard makes initialize idempotent: a second call with another context is ignored,
        // and the first context and services stay.
        if (!this::appContext.isInitialized) {
            this.appContext = appContext
            activityManager = this.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            powerManager = this.appContext.getSystemService(PowerManager::class.java)
            batteryManager = this.appContext.getSystemService(BatteryManager::class.java)
        }
        return this
    }

    fun collectSystemInfo(): SystemInfo {
        // A null receiver registers nothing and just returns the last sticky battery broadcast, or
        // null if there is none, in which case every extra read from it is null.
        val batteryStatus: Intent? = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        val levelRaw = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scaleRaw = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // Level must be non-negative and scale strictly positive, so the division below never
        // divides by zero.
        val levelValid = levelRaw?.takeIf { it >= 0 }
        val scaleValid = scaleRaw?.takeIf { it > 0 }

        // Integer division truncates: level 57 of scale 60 gives 5700 / 60 = 95 percent.
        val percentFromExtras = if (levelValid != null && scaleValid != null) {
            (levelValid * 100) / scaleValid
        } else null

        // Fall back to the battery property only when the sticky intent has no usable level
        val resolvedPercent = percentFromExtras ?: batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it >= 0 }

        // Status and health must be above zero, while plugged may be zero, which means the device
        // is running on battery.
        val statusValid = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)?.takeIf { it > 0 }
        val pluggedValid = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)?.takeIf { it >= 0 }

        // Null when the status is missing, and true for FULL as well as CHARGING, so a full
        // battery counts as charging.
        val isCharging = statusValid?.let { status ->
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
        }

        val healthValid = batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)?.takeIf { it > 0 }
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2; negative
        // readings are treated as missing.
        val temperatureRaw = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)?.takeIf { it >= 0 }
        val temperatureC = temperatureRaw?.div(10f)
        val voltageMvValid = batteryStatus?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it >= 0 }
        val technologyValid = batteryStatus?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
        // Defaults to true when the extra is absent, but is null when there is no sticky intent at
        // all.
        val presentValid = batteryStatus?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)

        // Int.MIN_VALUE is what getIntProperty returns for an unsupported property; a zero charge
        // counter is also treated as missing.
        val chargeCounterUah = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?.takeIf { it != Int.MIN_VALUE && it != 0 }

        // Negative currents are kept, because the sign shows direction; only the unsupported
        // sentinel is dropped, and the value goes unchanged into currentNowUa.
        val currentNowMa = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?.takeIf { it != Int.MIN_VALUE }

        val currentAvgMa = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            ?.takeIf { it != Int.MIN_VALUE }

        // runCatching turns any exception from reading the energy counter into null, just as the
        // Long.MIN_VALUE sentinel is.
        val energyCounterNwh = runCatching {
            batteryManager
                ?.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
                ?.takeIf { it != Long.MIN_VALUE }
        }.getOrNull()
        // Fetched again from the context rather than from the cached powerManager field; null when
        // the service is unavailable.
        val isPowerSave = appContext.getSystemService(PowerManager::class.java)?.isPowerSaveMode

        val battery = BatteryInfo(
            percent = resolvedPercent,
            level = levelValid,
            scale = scaleValid,
            isCharging = isCharging,
            chargeStatus = statusValid,
            plugType = pluggedValid,
            health = healthValid,
            temperatureC = temperatureC,
            voltageMv = voltageMvValid,
            technology = technologyValid,
            present = presentValid,
            isPowerSaveMode = isPowerSave,

            chargeCounterUah = chargeCounterUah,
            currentNowUa = currentNowMa,
            currentAvgUa = currentAvgMa,
            energyNwh = energyCounterNwh
        )

        val general = collectGeneralInfo()

        val memInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed object in place; totalMem and availMem are in bytes.
        activityManager.getMemoryInfo(memInfo)

        val totalRam = memInfo.totalMem
        val freeRam = memInfo.availMem
        val isLowMem = memInfo.lowMemory
        // memoryClass and largeMemoryClass are per-app heap limits in megabytes.
        val memClass = activityManager.memoryClass
        val largeClass = activityManager.largeMemoryClass

        val debug = Debug.MemoryInfo()
        Debug.getMemoryInfo(debug)
        @Suppress("UNCHECKED_CAST")
        val stats: Map<String, String> =
            debug.memoryStats

        // memoryStats values are kilobyte strings; each summary key falls back to the matching
        // Debug.MemoryInfo field when it is absent or not numeric.
        val javaPss = stats["summary.java-heap"]?.toIntOrNull() ?: debug.dalvikPss  // KB
        val nativePss = stats["summary.native-heap"]?.toIntOrNull() ?: debug.nativePss // KB
        val totalPss = stats["summary.total-pss"]?.toIntOrNull() ?: debug.totalPss  // KB
        // otherPss has no memoryStats lookup and is passed on as graphicsPssKb.
        val otherPss = debug.otherPss // KB

        // With no PowerManager, the status is THERMAL_STATUS_NONE, so ThermalInfo always gets a
        // value.
        val thermalStatus = powerManager?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE

        return SystemInfo(
            batteryInfo = battery,
            generalInfo = general,
            memoryInfo = MemoryInfo(
                totalRamBytes = totalRam,
                availRamBytes = freeRam,
                isLowMemory = isLowMem,
                memoryClassMb = memClass,
                largeMemoryClassMb = largeClass,
                processPssKb = totalPss,     // in KB (PSS)
                dalvikPssKb = javaPss,       // in KB (PSS)
                nativePssKb = nativePss,   // in KB (PSS)
                graphicsPssKb = otherPss      // in KB (PSS)
            ),
            thermalInfo = ThermalInfo(statusToString(thermalStatus))
        )
    }



    /**
     * Reads static Build fields, the app's own package info and which location providers are
     * switched on; it needs initialize to have set appContext.
     */
    fun collectGeneralInfo(): GeneralInfo {
        // Device/build identifiers (prefer non-null, sensible defaults)
        val manufacturer = Build.MANUFACTURER ?: ""
        val model        = Build.MODEL ?: ""
        val brand        = Build.BRAND ?: ""
        val product      = Build.PRODUCT ?: ""
        val device       = Build.DEVICE ?: ""
        val hardware     = Build.HARDWARE ?: ""

        // OS details
        val osVersion    = Build.VERSION.RELEASE ?: "unknown"
        val sdkInt       = Build.VERSION.SDK_INT
        // SECURITY_PATCH has no fallback and is passed through as read.
        val securityPatch= Build.VERSION.SECURITY_PATCH
        val buildId      = Build.ID ?: ""

        // App package + version
        val pm: PackageManager = appContext.packageManager
        val pkgName: String = appContext.packageName
        var appPackageName: String? = null
        var appVersionCode: Long?  = null
        try {
            // Flags of 0 request only the basic PackageInfo, which is enough for the package name
            // and long version code.
            val info: PackageInfo = pm.getPackageInfo(pkgName, 0)
            appPackageName = info.packageName
            appVersionCode = info.longVersionCode
        } catch (_: PackageManager.NameNotFoundException) {
            // swallow; fields remain null
        }

        // Location providers snapshot
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // isProviderEnabled reports whether the provider is switched on in settings, not whether a
        // fix is available.
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val locationProvider =
            when {
                // Checked first, so that two enabled providers are reported as BOTH rather than
                // GPS.
                gpsEnabled && netEnabled -> LocationProvider.BOTH
                gpsEnabled -> LocationProvider.GPS
                netEnabled -> LocationProvider.NETWORK
                else -> LocationProvider.NONE
            }



        return GeneralInfo(
            manufacturer = manufacturer,
            model = model,
            brand = brand,
            product = product,
            device = device,
            hardware = hardware,

            androidVersion = osVersion,
            sdkInt = sdkInt,
            securityPatch = securityPatch,
            buildId = buildId,

            appPackageName = appPackageName,
            appVersionCode = appVersionCode,
            locationEnabled = locationProvider,
        )

    }
}
