/*
 * Records one position fix with its time, coordinates and motion; accuracy, isMock, countryCode
 * and h3Index may be null.
 */
package sdk.data.model.location

import sdk.data.model.time.TrueTime

data class LocationSnapshot(
    val time: TrueTime,
    val provider: String?,
    val lat: Double,
    val lng: Double,
    val altitude: Double,
    val speed: Float,
    val accuracy: Float?,
    val ageMillis: Long,
    val isMock: Boolean?,

    val countryCode: String?,
    val h3Index: Long?,

    )
