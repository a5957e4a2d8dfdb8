package sdk.network.repository.collectors.location

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference
import sdk.data.model.location.LocationSnapshot
import sdk.network.CollectionState
import sdk.network.Collector
import sdk.network.DeviceLocationCollector
import sdk.network.LastKnownLocationListener
import sdk.network.LocationSnapshotListener
import sdk.network.LocationState

object LocationCollector : Collector() {

    private lateinit var appContext: Context
    private lateinit var tracker: DeviceLocationCollector
    private val internalLocationListener: LocationSnapshotListener = LastKnownLocationListener()

    /* ---------- public API ---------- */

    fun getInstance(appContext: Context): LocationCollector {
        // Only the first call stores the context and collector. Later calls return the same object
        // and ignore their argument.
        if (!this::appContext.isInitialized) {
            LocationCollector.appContext = appContext
            // shared DeviceLocationCollector, created once under its companion's lock
            tracker = DeviceLocationCollector.getInstance(appContext.applicationContext ?: appContext)
        }
        return this
    }

    override suspend fun collect(): CollectionState {
        // Returning early here keeps a second call from restarting collection or registering the
        // internal listener twice.
        if (collectionState == CollectionState.STARTED) return collectionState

        collectionState = tracker.startCollection()
        // The internal listener is attached only when the start succeeded.
        if (collectionState == CollectionState.STARTED)
            tracker.listeners.addIfAbsent(internalLocationListener)

        return collectionState
    }

    override suspend fun onStop() {
        tracker.listeners.remove(internalLocationListener)
        tracker.locationManager.removeUpdates(tracker.locationListener)
        // collect() starts again only from the not-started state
        collectionState = CollectionState.NOT_STARTED
    }

     internal fun register(locationSnapshotListener: LocationSnapshotListener): Boolean {
        // Returns false if the listener is already registered.
        return tracker.listeners.addIfAbsent(locationSnapshotListener)
    }

     internal fun unregister(locationSnapshotListener: LocationSnapshotListener): Boolean {
        return tracker.listeners.remove(locationSnapshotListener)
    }

    override suspend fun reset() {
        onStop()
        collect()
    }

    val locationSnapshot: LocationSnapshot?
        get() {
            return lastKnownLocationSnapshot
        }

    // object-level
    private val state = AtomicReference<LocationState?>(null)

    /** public convenience – gives both snapshot data and how old it is */
    var lastKnownLocationSnapshot: LocationSnapshot?
        get() {
            // A null state means no snapshot has been stored yet, or it was cleared by setting
            // null.
            val l = state.get() ?: return null
            // Measured on the monotonic clock, so wall-clock changes don't skew it. A fix 1_000 ms
            // old when stored at 10_000 and read at 12_500 comes back 3_500 ms old.
            val age = SystemClock.elapsedRealtime() - l.elapsedMillis
            return l.snapshot.copy(
                ageMillis = l.snapshot.ageMillis + age
            )
        }
        set(value) {
            // Stamps the moment of storing, so the getter adds the time since arrival to the fix's
            // age.
            val loc = (
                    if (value != null) LocationState(
                        value,
                        SystemClock.elapsedRealtime()
                    ) else null
                    )
            state.set(loc)
        }


    /* ---------- tunables ---------- */
    const val MAX_LOCATION_AGE_MS = 5_000L
    const val MAX_LOCATION_ACCURACY_M = 100f
    @JvmField
    val TAG = "LocationCollector"
}
