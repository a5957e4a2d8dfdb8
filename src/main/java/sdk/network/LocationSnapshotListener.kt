package sdk.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import sdk.data.model.location.LocationSnapshot

/** Gets every location snapshot, on an IO coroutine. */
interface LocationSnapshotListener {
    suspend fun onSnapshot(snapshot: LocationSnapshot)
}

/** Keeps the newest snapshot as LocationCollector's last known location. */
class LastKnownLocationListener : LocationSnapshotListener {
    override suspend fun onSnapshot(snapshot: LocationSnapshot) {
        sdk.network.repository.collectors.location.LocationCollector.lastKnownLocationSnapshot = snapshot
    }
}

enum class LocationPermissionLevel {
    NONE,
    COARSE,
    FINE,
    BACKGROUND
}

object LocationPermissionHelper {
    fun getLocationPermission(context: Context): LocationPermissionLevel {
        fun granted(p: String) = context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        return when {
            !granted(Manifest.permission.ACCESS_FINE_LOCATION) ->
                if (granted(Manifest.permission.ACCESS_COARSE_LOCATION)) LocationPermissionLevel.COARSE
                else LocationPermissionLevel.NONE
            Build.VERSION.SDK_INT >= 29 && granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
                LocationPermissionLevel.BACKGROUND
            else -> LocationPermissionLevel.FINE
        }
    }
}
