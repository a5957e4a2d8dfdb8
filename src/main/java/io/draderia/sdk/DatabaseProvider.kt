/*
 * Opens one Room database lazily in the app's no-backup files directory, with the listed
 * migrations and a destructive fallback only on downgrade.
 */
package io.draderia.sdk

import android.content.Context
import androidx.room.Room
import io.draderia.sdk.database.AnalyticsDatabase

/**
 * Process-wide accessor for the SDK's Room database.
 */
internal object DatabaseProvider {
    @Volatile
    private var database: AnalyticsDatabase? = null

    private fun createDatabase(context: Context): AnalyticsDatabase {
        val dbPath = context.applicationContext.noBackupFilesDir.resolve("io.draderia.sdk.db").absolutePath
        return Room
            .databaseBuilder(context.applicationContext, AnalyticsDatabase::class.java, dbPath)
            .addMigrations(*Migrations.all())
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()
            .also { database = it }
    }

    fun getDatabase(context: Context): AnalyticsDatabase {
        // The unlocked read handles the common case. The second check inside the lock stops two
        // racing threads from each building a database.
        return database ?: synchronized(this) {
            database ?: createDatabase(context)
        }
    }

    /**
     * Returns null until getDatabase has run once, and never opens the database.
     */
    fun peekDatabase(): AnalyticsDatabase? = database
}
