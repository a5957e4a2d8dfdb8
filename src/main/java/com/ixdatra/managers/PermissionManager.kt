/*
 * Reads the requested permissions from the app's package info, giving an empty list when the info
 * or its permission array is missing, and checks each one with hasPermission to find the granted
 * ones.
 */
package com.ixdatra.managers

import android.content.Context
import android.content.pm.PackageManager
import com.ixdatra.extensions.getPackageInfo
import com.ixdatra.extensions.hasPermission

object PermissionManager {

    /** The permissions the app's manifest requests. */
    fun get(context: Context): List<String> =
        context.getPackageInfo(PackageManager.GET_PERMISSIONS)?.requestedPermissions?.toList().orEmpty()

    /** The requested permissions that are granted. */
    fun granted(context: Context): List<String> = get(context).filter { context.hasPermission(it) }
}
