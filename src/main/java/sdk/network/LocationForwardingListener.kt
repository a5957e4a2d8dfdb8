package sdk.network

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class LocationForwardingListener(private val tracker: DeviceLocationCollector) :
    LocationListener {
    /**
     * Only new fixes reach the collector; the provider enable, disable and status callbacks do
     * nothing.
     */
    override fun onLocationChanged(location: Location) {
        tracker.handleLocation(location)
    }
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
}
