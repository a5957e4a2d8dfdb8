/*
 * Stores sensor measurements and statistics records in a local SQLite database, encrypting each
 * JSON payload with a Keystore-backed AES key before writing and decrypting it when read.
 * Measurements come in through insertMeasurement and are read oldest-first in batches of up to 200
 * by getPendingMeasurements. They are removed by ID once sent, or by age when expired. Statistics
 * records come in through insertStatsRecord and are read and deleted using the same UTC-midnight
 * cutoff. Both insert paths drop anything stamped at or before the fixed cutoff constant, and
 * errors raised inside each method's try block are swallowed and turned into a sentinel or a
 * partial result.
 */
package sdk.network

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Calendar
import java.util.TimeZone
import sdk.data.SampleBase
import sdk.data.enums.MeasurementType
import sdk.data.model.stats.TestExecutionRecord
import sdk.data.model.time.TrueTime
import sdk.network.data.local.db.Measurement

/**
 * The Crowd database (“CrowdDatabase”)
 * Handles the tables "measurement", "preferences" and "stats".
 */
class CrowdDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DB_NAME,
    null,
    DATABASE_VERSION
) {
    companion object {
        private const val DB_NAME = "CrowdDatabase.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; a version 1
         * database lacks the stats table.
         */
        private const val DATABASE_VERSION = 2
        private const val JAN_1_2026_MILLIS = 1767225600000L

        @Volatile
        private var INSTANCE: CrowdDatabaseHelper? = null

        /**
         * Double-checked locking means only the first call constructs the helper, so later calls
         * get that same instance whatever context they pass.
         */
        fun getInstance(context: Context): CrowdDatabaseHelper {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CrowdDatabaseHelper(context).also { INSTANCE = it }
            }
        }
    }

    /**
     * Enables Write-Ahead Logging (WAL).
     */
    override fun onConfigure(db: SQLiteDatabase) {
        // Runs before onCreate and onUpgrade on every open, so WAL is active from the first
        // statement and reads can proceed while a write is in progress.
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Here timestamp holds the insert time, not the sample time, and both read ordering and
        // retention pruning use it.
        db.execSQL(
            """
        CREATE TABLE measurement (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            measurement_type TEXT NOT NULL,
            measurement_value TEXT NOT NULL
        )"""
        )

        db.execSQL(
            """
        CREATE TABLE preferences (
            key TEXT PRIMARY KEY,
            value TEXT
        )"""
        )

        // Unlike measurement, stats.timestamp stores the record's own time, which the UTC-day
        // cutoff in getStatsBefore and deleteStatsBefore compares against.
        db.execSQL(
            """
        CREATE TABLE stats (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            stats_data TEXT NOT NULL
        )"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only a version 1 database gets the stats table here, and its schema must stay identical
        // to the one in onCreate so that fresh and upgraded installs match.
        if (oldVersion == 1) {
            db.execSQL(
                """
        CREATE TABLE stats (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            stats_data TEXT NOT NULL
        )"""
            )
        }
    }

    // ---------------------------------------------------------
    // TABLE 1: "measurement"
    // ---------------------------------------------------------
    fun insertMeasurement(type: MeasurementType, data: SampleBase): Long {
        // Returns the new row ID, or -1 when the sample is too old, when serialization, encryption
        // or the insert throws, or when SQLiteDatabase.insert reports failure.
        return try {
            // Serialize to JSON string
            val dataJson = JsonConverter.toJsonString(data)

            // Skip data points not newer than 2026-01-01 00:00 UTC
            if (data.time.timestamp <= JAN_1_2026_MILLIS) {
                // The check is inclusive, so a sample stamped exactly at the cutoff is dropped.
                return -1L
            }

            // Encrypt the JSON string before storing it
            val encryptedData = KeystoreAesCipher.encrypt(dataJson, KeystoreAesCipher.getOrCreateKey())

            val contentValues = ContentValues().apply {
                // Wall-clock insert time, so a stored sample is ordered and expired by when it was
                // written, not by when it was taken.
                put("timestamp", System.currentTimeMillis())
                put("measurement_type", type.name)
                put("measurement_value", encryptedData)
            }
            val db = this.writableDatabase
            db.insert("measurement", null, contentValues)
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Reads at most 200 of the oldest rows by insert time, so callers must loop until an empty
     * list comes back.
     */
    fun getPendingMeasurements(): ArrayList<Measurement> {
        val measurements = ArrayList<Measurement>()
        val db: SQLiteDatabase = this.readableDatabase
        val limit = 200
        var cursor: Cursor? = null

        try {
            val secretKey = KeystoreAesCipher.getOrCreateKey()
            cursor = db.query(
                "measurement",
                null,
                null,
                null,
                null,
                null,
                "timestamp",
                limit.toString()
            )

            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                val timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                // An unrecognized type name makes valueOf throw, which lands in the outer catch
                // and ends the read with the rows gathered before it.
                val measurementType = MeasurementType.valueOf(
                    cursor.getString(cursor.getColumnIndexOrThrow("measurement_type"))
                )
                val encryptedData = cursor.getString(cursor.getColumnIndexOrThrow("measurement_value"))

                // Decrypt on the fly
                val decryptedData = try {
                    // A row that cannot be decrypted is still returned, with empty data, so its ID
                    // stays in the batch.
                    KeystoreAesCipher.decrypt(encryptedData!!, secretKey)
                } catch (e: Exception) {
                    ""
                }

                measurements.add(Measurement(id, timestamp, measurementType, decryptedData))
            }
        } catch (e: Exception) {
            // Return what was read so far
        } finally {
            cursor?.close()
        }

        return measurements
    }

    fun deleteMeasurementsBefore(cutoffTimeMillis: Long) {
        val db: SQLiteDatabase = this.writableDatabase
        // The comparison is strict, so a row stored exactly at the cutoff is kept.
        val whereClause = "timestamp < ?"
        val whereArgs = arrayOf(cutoffTimeMillis.toString())
        try {
            db.delete("measurement", whereClause, whereArgs)
        } catch (e: Exception) {
        }
    }

    fun deleteMeasurementsByIds(ids: List<Long>) {
        // An empty list would produce id IN (), which is not valid SQL.
        if (ids.isEmpty()) return
        val db: SQLiteDatabase = this.writableDatabase

        // For ids [4, 7, 9] this builds id IN (?,?,?) bound to "4", "7", "9", so the values are
        // bound rather than spliced into the SQL.
        val placeholders = ids.joinToString(",") { "?" }
        val args = ids.map { it.toString() }.toTypedArray()
        val whereClause = "id IN ($placeholders)"

        try {
            db.delete("measurement", whereClause, args)
        } catch (e: Exception) {
        }
    }

    // ---------------------------------------------------------
    // TABLE 3: "stats" (local persistence of statistics)
    // ---------------------------------------------------------

    fun insertStatsRecord(record: TestExecutionRecord) {
        try {
            val dataJson = JsonConverter.toJsonString(record)
            val encryptedData = KeystoreAesCipher.encrypt(dataJson, KeystoreAesCipher.getOrCreateKey())

            // Skip records not newer than 2026-01-01 00:00 UTC
            if (record.timestampMillis > JAN_1_2026_MILLIS) {
                val contentValues = ContentValues().apply {
                    put("timestamp", record.timestampMillis)
                    put("stats_data", encryptedData)
                }
                // Failures are swallowed, so a caller cannot tell a skipped record from a stored
                // one.
                writableDatabase.insert("stats", null, contentValues)
            }
        } catch (e: Exception) {}
    }

    /**
     * Returns all rows older than the start of the UTC day of [time].
     */
    fun getStatsBefore(time: TrueTime): ArrayList<TestExecutionRecord> {
        val records = ArrayList<TestExecutionRecord>()
        val db: SQLiteDatabase = this.readableDatabase
        var cursor: Cursor? = null

        try {
            // For example, a time of 15:30 UTC becomes 00:00 UTC that same day, so only records
            // from earlier UTC days are returned and today's stay out.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = time.timestamp
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val whereArgs = arrayOf(calendar.timeInMillis.toString())
            val secretKey = KeystoreAesCipher.getOrCreateKey()
            // There is no ORDER BY, so records come back in whatever order SQLite yields.
            cursor = db.query("stats", null, "timestamp < ?", whereArgs, null, null, null)

            while (cursor.moveToNext()) {
                val encryptedData = cursor.getString(cursor.getColumnIndexOrThrow("stats_data"))

                // Skip records that cannot be decrypted
                val decryptedData = try {
                    KeystoreAesCipher.decrypt(encryptedData!!, secretKey)
                } catch (e: Exception) {
                    // continue drops an undecryptable row silently, whereas a JSON parse failure
                    // goes to the outer catch and ends the read.
                    continue
                }

                records.add(JsonConverter.fromJson(decryptedData, TestExecutionRecord::class.java))
            }
        } catch (e: Exception) {
            // Return what was read so far
        } finally {
            cursor?.close()
        }

        return records
    }

    /**
     * Deletes all rows older than the start of the UTC day of [time].
     */
    fun deleteStatsBefore(time: TrueTime) {
        val db: SQLiteDatabase = this.writableDatabase
        // The cutoff is computed exactly as in getStatsBefore, so calling both with the same time
        // deletes the rows just read, plus any that were skipped as undecryptable.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = time.timestamp
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val whereArgs = arrayOf(calendar.timeInMillis.toString())
        try {
            db.delete("stats", "timestamp < ?", whereArgs)
        } catch (e: Exception) {
        }
    }

}
