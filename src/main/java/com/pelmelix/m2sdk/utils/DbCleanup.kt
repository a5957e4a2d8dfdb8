/*
 * Deletes records older than the configured maximum age from one table at a time. deleteOldRecords
 * gets the oldest record's time from getFirstTimeStampFromDao, then calls deleteRecordsPriorToDate
 * with a cutoff that moves forward in fourteen-day steps until it reaches the age limit. Analytics
 * events mark the total, start, end, nothing-to-delete and error cases. Both helpers branch on the
 * DAO's concrete type, because some tables store dates as formatted strings and others as
 * millisecond timestamps.
 */
package com.pelmelix.m2sdk.utils

import com.pelmelix.m2sdk.configuration.ConfigurationManager
import com.pelmelix.m2sdk.database.daos.BadSignalsDao
import com.pelmelix.m2sdk.database.daos.BaseDao
import com.pelmelix.m2sdk.database.daos.CounterDao
import com.pelmelix.m2sdk.database.daos.CrashDao
import com.pelmelix.m2sdk.database.daos.LocationDao
import com.pelmelix.m2sdk.database.daos.MNSIDao
import com.pelmelix.m2sdk.database.daos.NDTDao
import com.pelmelix.m2sdk.database.daos.NoSignalMNSIDao
import com.pelmelix.m2sdk.database.daos.WifiDao
import com.pelmelix.m2sdk.features.badsignals.BadSignalsRepository
import com.pelmelix.m2sdk.logger.M2SDKLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Main function for deleting old db records
 *
 * @param dao           Dao to operate on
 */
suspend fun deleteOldRecords(dao: BaseDao) {
    // The table name is used only in event labels and log lines; a DAO of any type not listed here
    // is reported as "Unknown".
    val tableName = when (dao) {
        is BadSignalsDao -> "BadSignalsDB"
        is CounterDao -> "CounterDB"
        is LocationDao -> "LocationDB"
        is MNSIDao -> "MNSIDB"
        is NDTDao -> "NDTDB"
        is NoSignalMNSIDao -> "NoSignalMNSIDB"
        is WifiDao -> "WifiDB"
        is CrashDao -> "CrashDB"
        else -> "Unknown"
    }

    val tagDBDelete = "tag_db_delete"

    // The provider may be null, so every event push is optional and deletion runs the same without
    // it.
    val strategy = AnalyticsEventsProvider.getInstance()
    try {
        // Push tag_db_delete + {tableName}_de_delete_total
        strategy?.pushEvent(tagDBDelete, "${tableName}_de_delete_total")

        // Get the first timestamp of the oldest record in the database
        val firstTimeStamp = getFirstTimeStampFromDao(dao) ?: run {
            // When no first timestamp is found (empty table or unlisted DAO type), the function
            // returns after the total event only, with no nothing-to-delete or end event.
            return
        }

        val current = System.currentTimeMillis()
        // Records dated before this point are removed; the configured age is subtracted from the
        // current time, so it is treated as milliseconds.
        val oldestToKeep = current - ConfigurationManager.getInstance().getMaxRecordAge()

        M2SDKLogger.d("DELETE_OLD_RECORDS", "deleteOldRecords $tableName first ${TimeUtils.formatTimestamp(firstTimeStamp)} " + "old ${TimeUtils.formatTimestamp(oldestToKeep)}")
        // If the first record is older than the max config, delete records in two-week batches
        if (firstTimeStamp <= oldestToKeep) {
            // Push tag_db_delete + {tableName}_de_delete_start
            strategy?.pushEvent(tagDBDelete, "${tableName}_de_delete_start")

            // Delete in 2-week increments
            val twoWeeksInMillis = TimeUtils.daysToMillis(14)

            // The first cutoff is clamped so it never passes the limit. For example, if the oldest
            // record is 40 days before oldestToKeep, the cutoffs are first+14d, then first+28d,
            // then oldestToKeep, which makes three delete calls.
            var nextDate = firstTimeStamp + twoWeeksInMillis
            nextDate = nextDate.coerceAtMost(oldestToKeep)

            M2SDKLogger.d("DELETE_OLD_RECORDS", "deleteOldRecords $tableName \nfirst ${TimeUtils.formatTimestamp(nextDate)}")
            while (nextDate <= oldestToKeep) {
                // Delete records before the new date threshold
                deleteRecordsPriorToDate(dao, nextDate)

                // The cutoff equal to oldestToKeep is the final batch. Without the break, nextDate
                // would stay clamped at the limit and the same delete would repeat forever.
                if (nextDate != oldestToKeep) {
                    nextDate += twoWeeksInMillis
                    nextDate = nextDate.coerceAtMost(oldestToKeep)
                    M2SDKLogger.d("DELETE_OLD_RECORDS", "next ${TimeUtils.formatTimestamp(nextDate)}")
                } else {
                    break
                }
            }

            M2SDKLogger.d("DELETE_OLD_RECORDS", "end ${TimeUtils.formatTimestamp(nextDate)}")

            // Push tag_db_delete + {tableName}_de_delete_end
            strategy?.pushEvent(tagDBDelete, "${tableName}_de_delete_end")
        } else {
            // Push tag_db_delete + {tableName}_de_delete_nothing_to_delete
            strategy?.pushEvent(tagDBDelete, "${tableName}_de_delete_nothing_to_delete")
        }
    } catch (exception: Exception) {
        // Push tag_db_delete + {tableName}_de_delete_error
        strategy?.pushEvent(tagDBDelete, "${tableName}_de_delete_error")

        // The error is logged and not rethrown, so the caller never sees failures from parsing or
        // the delete queries.
        M2SDKLogger.d("DELETE_OLD_RECORDS", "Error deleting old records: ${exception.message}")
    }
}

suspend fun getFirstTimeStampFromDao(dao: BaseDao): Long? {
    if (dao is CounterDao) {
        val firstIntRecordTimeStamp = dao.getFirstIntRecordDateString()
        val firstLongRecordTimeStamp = dao.getFirstLongRecordDateString()

        // Take the earlier date from the two
        val firstDate = if (firstIntRecordTimeStamp == null && firstLongRecordTimeStamp == null) {
            null
        } else if (firstIntRecordTimeStamp == null) {
            firstLongRecordTimeStamp
        } else if (firstLongRecordTimeStamp == null) {
            firstIntRecordTimeStamp
        } else {
            // These are yyyy-MM-dd strings, so comparing them as text picks the earlier date when
            // they are zero-padded.
            if (firstIntRecordTimeStamp < firstLongRecordTimeStamp) {
                firstIntRecordTimeStamp
            } else {
                firstLongRecordTimeStamp
            }
        }

        M2SDKLogger.d("DELETE_OLD_RECORDS", "getFirstTimeStampFromDao CounterDao $firstDate")

        if (firstDate == null) {
            return null
        }

        // SimpleDateFormat parses with the default time zone, giving local midnight of that day; a
        // malformed string throws, which ends up in deleteOldRecords' catch.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date: Date? = dateFormat.parse(firstDate)
        return date?.time
    } else if (dao is BadSignalsDao) {
        M2SDKLogger.d("DELETE_OLD_RECORDS", "getFirstTimeStampFromDao BadSignalsDao ${dao.getFirstRecordDateString()}")
        val firstDate = dao.getFirstRecordDateString() ?: return null

        // Bad-signal dates are stored as yyyyMMdd, with no separators, and need their own pattern.
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val date: Date? = dateFormat.parse(firstDate)
        return date?.time
    } else if (dao is LocationDao) {
        return dao.getFirstRecordTimeStamp()
    } else if (dao is MNSIDao) {
        return dao.getFirstRecordTimeStamp()
    } else if (dao is NDTDao) {
        return dao.getFirstRecordTimeStamp()
    } else if (dao is NoSignalMNSIDao) {
        return dao.getFirstRecordTimeStamp()
    } else if (dao is WifiDao) {
        return dao.getFirstRecordTimeStamp()
    } else if (dao is CrashDao) {
        return dao.getFirstRecordTimeStamp()
    }

    return null
}

suspend fun deleteRecordsPriorToDate(dao: BaseDao, date: Long) {
    if (dao is BadSignalsDao) {
        val dateString = if (dao is CounterDao) {
            TimeUtils.formatDate(Date(date))
        } else {
            BadSignalsRepository.convertDate(Date(date))
        }
        dao.deleteRecordsPriorToDateString(dateString)
    } else if (dao is CounterDao) {
        // The same cutoff string is applied to both counter tables, matching the two first-date
        // queries above.
        val dateString = TimeUtils.formatDate(Date(date))
        dao.deleteIntRecordsPriorToDateString(dateString)
        dao.deleteLongRecordsPriorToDateString(dateString)
    } else if (dao is LocationDao) {
        // Tables keyed by milliseconds take the raw cutoff with no formatting.
        dao.deleteRecordsPriorToDate(date)
    } else if (dao is MNSIDao) {
        dao.deleteRecordsPriorToDate(date)
    } else if (dao is NDTDao) {
        dao.deleteRecordsPriorToDate(date)
    } else if (dao is NoSignalMNSIDao) {
        dao.deleteRecordsPriorToDate(date)
    } else if (dao is WifiDao) {
        dao.deleteRecordsPriorToDate(date)
    } else if (dao is CrashDao) {
        dao.deleteRecordsPriorToDate(date)
    }
}
