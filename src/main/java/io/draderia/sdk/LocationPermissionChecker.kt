/*
 * Reports whether ACCESS_FINE_LOCATION appears in the list from PermissionLister; only membership
 * in that list is checked, not a runtime grant.
 */
package io.draderia.sdk

import android.Manifest
import android.content.Context

object LocationPermissionChecker {
    fun checkLocationPermission(context: Context): LocationInfo {
        val permissions = PermissionLister.getRequestedPermissions(context)
        val hasAccessFineLocation = permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
        return LocationInfo(accessFineLocation = hasAccessFineLocation)
    }
}
