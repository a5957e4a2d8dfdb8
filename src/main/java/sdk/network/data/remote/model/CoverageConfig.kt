/*
 * Pairs a 1000 ms minimum interval with a 5 m minimum distance by default.
 */
package sdk.network.data.remote.model

data class CoverageConfig(
    val coverageMinIntervalMs: Long = 1000L,
    val coverageMinDistanceMeters: Float = 5.0f
)
