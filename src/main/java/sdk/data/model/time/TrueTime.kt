package sdk.data.model.time

import sdk.data.enums.Trusted

/**
 * The moment in time as reported by the user's device.
 * @param timestamp The current time in milliseconds.
 * @param trusted Trusted indicator for the time.
 * @param offsetMinutes The time zone offset in minutes, or null if unknown.
 */
data class TrueTime(
    val timestamp: Long,
    val trusted: Trusted,
    val offsetMinutes: Int?
)
