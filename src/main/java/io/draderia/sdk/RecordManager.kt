/*
 * Saves data records through the Room DAO and, after each successful insert, trims the table when
 * it holds more than 10,000 rows.
 */
package io.draderia.sdk

import android.content.Context

internal object RecordManager {

    fun getRecordStore(context: Context): EntryDao = DatabaseProvider.getDatabase(context).entryDao()

    suspend fun storeRecord(
        context: Context,
        record: DataRecord,
    ): Boolean {
        val dao = getRecordStore(context)
        // A failed insert is logged and returns false, and trimming is skipped.
        try {
            dao.insert(DataEntryEntity(record))
        } catch (e: Throwable) {
            DraderiaLog.e("RecordManager: failed to store record", e)
            return false
        }
        DraderiaLog.d {
            record.location?.let { location ->
                "RecordManager: record stored (type=${record.type.name}, lat=${location.lat}, lng=${location.lng})"
            }
                ?: "RecordManager: record stored (type=${record.type.name}, no location)"
        }

        // A trim failure is only logged. The record is already saved, so the method still returns
        // true.
        try {
            trimRecords(dao)
        } catch (e: Throwable) {
            DraderiaLog.e("RecordManager: failed to trim records", e)
        }
        return true
    }

    private suspend fun trimRecords(dao: EntryDao) {
        val currentCount = dao.count()
        if (currentCount > 10000) {
            // With 10,003 rows, this asks deleteOldest to remove 3.
            val deleted = dao.deleteOldest(currentCount - 10000)
            DraderiaLog.d("RecordManager: trimmed $deleted excess records (was $currentCount)")
        }
    }
}
