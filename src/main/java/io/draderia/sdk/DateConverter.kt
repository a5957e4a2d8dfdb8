/*
 * Converts between Date and epoch milliseconds; null maps to null in both directions.
 */
package io.draderia.sdk

import java.util.Date

/** Stores dates as epoch milliseconds. */
class DateConverter {
    fun toTimestamp(date: Date?): Long? = date?.time

    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }
}
