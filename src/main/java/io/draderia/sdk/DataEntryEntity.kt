/*
 * Holds an optional record, its date, and an id that defaults to zero.
 */
package io.draderia.sdk

import java.util.Date

data class DataEntryEntity(
    val record: DataRecord?,
    val date: Date,
    val id: Long = 0
) {
    /**
     * The date is taken from the record's own timestamp.
     */
    constructor(record: DataRecord) : this(record = record, date = record.timestamp)
}
