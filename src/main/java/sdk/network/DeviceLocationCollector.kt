/*
 * Turns Android Location fixes into LocationSnapshot records and hands them to registered
 * listeners. startCollection checks permission, then has LastLocationFetcher fetch fixes for this
 * collector on the main thread. handleLocation sends each fix through buildSnapshot on an IO
 * coroutine and passes the result to every listener. buildSnapshot stamps the fix with a time from
 * the shared TrueTimeProvider, the fix's age, a mock flag and a country code looked up in
 * CountryBorders. getInstance keeps one shared instance.
 */
package sdk.network

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.data.model.location.LocationSnapshot
import java.util.concurrent.CopyOnWriteArrayList

class DeviceLocationCollector(private val context: Context) {

    /**
     * SupervisorJob stops one failed handleLocation coroutine from cancelling the scope, so later
     * fixes are still processed.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val trueTimeCollector = ServiceLocator.createTrueTimeCollector(context)
    private val countryBorders = CountryBorders(context)

    /** Listeners notified of every new location snapshot. */
    internal val listeners = CopyOnWriteArrayList<LocationSnapshotListener>()

    internal val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    internal val locationListener = LocationForwardingListener(this@DeviceLocationCollector)

    /**
     * Starts collection of device location.
     *
     * Returns [CollectionState.MISSING_PERMISSIONS] when
     * [LocationPermissionHelper.getLocationPermission] reports that no location permission is granted.
     */
    suspend fun startCollection(): CollectionState {

        // Any level other than NONE is enough to go on, whatever it grants.
        val permissionLevel = LocationPermissionHelper.getLocationPermission(context)
        if (permissionLevel == LocationPermissionLevel.NONE) {
            return CollectionState.MISSING_PERMISSIONS
        }

        // The fetch runs on the main thread, and the caller resumes only after it returns.
        withContext(Dispatchers.Main) {
            // Live (passive) updates, then the freshest cached fix of GPS and network
            LastLocationFetcher(this@DeviceLocationCollector).fetch()
        }

        return CollectionState.STARTED

    }

    /**
     * Builds a [LocationSnapshot] from a given [Location] object.
     */
    suspend fun buildSnapshot(location: Location): LocationSnapshot {

        val time = trueTimeCollector.getTrueTime()
        // Age of the fix in milliseconds. Before API 34 it compares elapsed-realtime clocks: now
        // 5_000_000_000 ns minus a fix at 3_500_000_000 ns gives 1_500 ms. A fix with no
        // elapsed-realtime stamp falls back to wall-clock time. Both fallbacks clamp a negative
        // difference to 0.
        val ageMillis = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                location.getElapsedRealtimeAgeMillis()

            location.elapsedRealtimeNanos != 0L ->
                ((SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos)
                    .coerceAtLeast(0L) / 1_000_000L)

            else -> (System.currentTimeMillis() - location.time).coerceAtLeast(0L)
        }
        // Null below API 31 means the mock state is unknown, not false.
        val isMockProvider =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else null

        var cc: String? = null
        val latitude = location.latitude
        val longitude = location.longitude
        val borders = countryBorders.borders
        // Until the borders are loaded, cc stays null. Features are scanned in order, and the
        // first one whose polygon holds the point wins.
        if (countryBorders.loaded.get() && borders != null) {
            countries@ for (country in borders.features) {
                val code = country.properties.iso_a2_eh
                val bbox = country.bounds
                // Bounding box is [minLon, minLat, maxLon, maxLat]
                if (bbox.size == 4) {
                    val minLon = bbox[0].toDouble()
                    val minLat = bbox[1].toDouble()
                    val maxLon = bbox[2].toDouble()
                    val maxLat = bbox[3].toDouble()
                    if (latitude < minLat || latitude > maxLat || longitude < minLon || longitude > maxLon) {
                        continue
                    }
                }
                val geometry = country.geometry
                // Each polygon is a list of rings, and the first ring is the outer edge. A
                // geometry of any other type yields no polygons and never matches.
                val polygons = when (geometry) {
                    is PolygonGeometry -> listOf(geometry.coordinates)
                    is MultiPolygonGeometry -> geometry.coordinates
                    else -> emptyList()
                }
                for (polygon in polygons) {
                    val outer = polygon.firstOrNull()
                    if (outer != null && outer.isNotEmpty() &&
                        CountryBorders.containsPoint(latitude, longitude, outer)
                    ) {
                        // The point counts only when it lies outside every hole of the polygon
                        if (polygon.drop(1).none { hole -> CountryBorders.containsPoint(latitude, longitude, hole) }) {
                            cc = code
                            break@countries
                        }
                    }
                }
            }
        }

        return LocationSnapshot(
            time = time,
            provider = location.provider,
            lat = location.latitude,
            lng = location.longitude,
            altitude = location.altitude,
            speed = location.speed,
            accuracy = location.accuracy,
            ageMillis = ageMillis,
            isMock = isMockProvider,
            countryCode = cc,
            h3Index = null
        )

    }


    /**
     * Returns the launched Job so a caller can wait on or cancel the handling of one fix. The work
     * runs on the collector's IO scope, not on the caller's thread.
     */
    fun handleLocation(location: Location): Job {

        return scope.launch {

            val snapshot = buildSnapshot(location)

            snapshot.apply {
                val accuracyInt = accuracy?.toInt()
                Log.d(
                    "DeviceLocationCollector",
                    "Snapshot: $provider @ ${time.timestamp} " +
                            "Δ±${accuracyInt}m spd=${speed}m/s CC=${countryCode ?: "N/A"}"
                )
            }

            // Listeners run one after another on the IO coroutine. The copy-on-write list lets
            // listeners be added or removed during dispatch without disturbing this loop.
            for (listener in listeners) {
                listener.onSnapshot(snapshot)
            }

        }

    }

    companion object {
        @Volatile
        internal var instance: DeviceLocationCollector? = null

        fun getInstance(context: Context): DeviceLocationCollector =
            instance ?: synchronized(this) {
                instance ?: DeviceLocationCollector(context).also { instance = it }
            }
    }

}
