package io.draderia.sdk

import java.util.Date

data class DataEntryEntity(
    val data: DataRecord?,
    val date: Date,
    val id: Long = 0
) {
    /**
     * Entry date is the record's own timestamp; id defaults to 0.
     */
    constructor(data: DataRecord) : this(data = data, date = data.timestamp)
}
