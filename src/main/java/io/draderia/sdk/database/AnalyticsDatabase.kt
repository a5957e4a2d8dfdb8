/*
 * The abstract Room database whose only table is reached through entryDao; AnalyticsDatabase_Impl
 * supplies the body.
 */
package io.draderia.sdk.database

import androidx.room.RoomDatabase
import io.draderia.sdk.EntryDao

/**
 * The SDK's store: one table, data_entries, of encrypted records. Version 1.
 */
abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao
}
