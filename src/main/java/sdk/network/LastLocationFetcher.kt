package sdk.network

import android.location.LocationManager

class LastLocationFetcher(private val tracker: DeviceLocationCollector) {
    suspend fun fetch() {
        // Passive updates with zero interval and distance forward fixes that other requesters
        // obtain, without starting a provider.
        tracker.locationManager.requestLocationUpdates(
            LocationManager.PASSIVE_PROVIDER,
            0L, 0f, tracker.locationListener
        )
        val gps = tracker.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val net = tracker.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // Prefer the newer fix; on equal timestamps take the more accurate one
        when {
            // If neither provider has a cached fix, nothing is handled.
            gps != null && net == null -> tracker.handleLocation(gps)
            gps == null && net != null -> tracker.handleLocation(net)
            gps != null && net != null -> {
                if (gps.time == net.time) {
                    // A lower accuracy value is a tighter radius; an exact tie goes to the network
                    // fix.
                    if (gps.accuracy < net.accuracy) tracker.handleLocation(gps)
                    else tracker.handleLocation(net)
                } else if (gps.time > net.time) {
                    tracker.handleLocation(gps)
                } else {
                    tracker.handleLocation(net)
                }
            }
        }
    }
}
