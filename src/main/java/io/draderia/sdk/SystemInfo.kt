/*
 * Read-only helpers over Context and platform services that record building draws on. Each object
 * holds no state and reads fresh values on every call.
 */
package io.draderia.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.preference.PreferenceManager
import java.util.UUID

/**
 * runCatching turns any failure to look up the package into null.
 */
internal object PackageUtils {
    /** The host app's package info, or null when it cannot be read. */
    fun getPackageInfo(context: Context, flags: Int): PackageInfo? =
        runCatching { context.packageManager.getPackageInfoCompat(context.packageName, flags) }.getOrNull()
}

internal object PermissionLister {
    /** The permissions the app's manifest requests (granted or not); empty when unreadable. */
    fun getRequestedPermissions(context: Context): List<String> =
        PackageUtils.getPackageInfo(context, PackageManager.GET_PERMISSIONS)?.requestedPermissions?.toList()
            ?: emptyList()
}

internal object ProcessUtils {
    /**
     * An app's main process is named after its package by default, while extra processes carry
     * other names such as package:suffix.
     */
    fun isMainProcess(info: ActivityManager.RunningAppProcessInfo, context: Context): Boolean =
        info.processName == context.packageName
}

internal object PowerStateChecker {
    /** Null when there is no PowerManager. */
    fun isScreenInteractive(context: Context): Boolean? =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
}

internal object AirplaneModeChecker {
    /**
     * Reads the global setting with 0 as the fallback, so any nonzero value counts as on.
     */
    fun isAirplaneModeOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
}

/** The IAB consent strings a CMP keeps in the default preferences. */
internal object ConsentPreferences {
    /**
     * Null when no consent string has been written under this key.
     */
    fun tcString(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null)

    fun uspString(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString("IABUSPrivacy_String", null)
}

internal object UuidHelper {
    /**
     * True for 00000000-0000-0000-0000-000000000000, and false as soon as any character other than
     * a dash is not 0.
     */
    fun isZeroUuid(value: String): Boolean = value.filter { it != '-' }.all { it == '0' }

    /**
     * A random version 4 UUID in the usual 36-character hyphenated form.
     */
    fun generateUuid(): String = UUID.randomUUID().toString()
}
