/*
 * Builds one snapshot from a location and launches each listener's onSnapshot in its own coroutine
 * on the collector's scope, returning without waiting for them.
 */
package sdk.network

import android.location.Location
import kotlinx.coroutines.launch

suspend fun updateLocation(collector: DeviceLocationCollector, location: Location) {
    val snapshot = collector.buildSnapshot(location)
    for (listener in collector.listeners) {
        collector.scope.launch { listener.onSnapshot(snapshot) }
    }
}
