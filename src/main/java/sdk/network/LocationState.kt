package sdk.network

import sdk.data.model.location.LocationSnapshot

/**
 * Pairs a location snapshot with an elapsed time in milliseconds.
 */
data class LocationState(val snapshot: LocationSnapshot, val elapsedMillis: Long)
