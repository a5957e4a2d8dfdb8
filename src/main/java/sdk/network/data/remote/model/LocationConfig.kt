package sdk.network.data.remote.model

/**
 * Every field has a default, so an empty instance is still complete.
 */
data class LocationConfig(
    val maxLocationAgeMs: Long = 5000L, // Default to 5 seconds
    val maxAccuracyMeters: Float = 100f // Default to 100 meters
)
