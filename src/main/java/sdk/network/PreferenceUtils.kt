/*
 * Stores key-value preferences in the preferences table of a CrowdDatabaseHelper. Each value is
 * encrypted with KeystoreAesCipher on write and decrypted on read. Longs and booleans are stored
 * as strings, so getLong and getBoolean parse whatever getString returns. PreferenceUtils offers
 * the same functions, taking the helper as a parameter.
 */
package sdk.network

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

fun CrowdDatabaseHelper.putLong(key: String, value: Long) = putString(key, value.toString())

fun CrowdDatabaseHelper.putString(key: String, value: String?) {
  val encrypted = value?.let {
    try {
      KeystoreAesCipher.encrypt(it, KeystoreAesCipher.getOrCreateKey())
    } catch (_: Exception) {
      // If encryption throws, the function returns without writing, so any earlier stored value
      // stays in place.
      return
    }
  }

  val values = ContentValues().apply {
    put("key", key)
    // A null value stays null here and is stored as SQL NULL, which getString then reports as
    // defaultValue.
    put("value", encrypted)
  }

  writableDatabase.insertWithOnConflict(
    "preferences",
    null,
    values,
    SQLiteDatabase.CONFLICT_REPLACE
  )
}

fun CrowdDatabaseHelper.getLong(key: String, defaultValue: Long) =
  getString(key)?.toLongOrNull() ?: defaultValue

fun CrowdDatabaseHelper.getString(key: String, defaultValue: String? = null): String? {
  val stored = readableDatabase.query(
    "preferences",
    arrayOf("value"),
    "key = ?",
    arrayOf(key),
    null,
    null,
    null
  ).use { cursor ->
    if (cursor.moveToFirst()) cursor.getString(0) else null
  } ?: return defaultValue


  // decrypt when returning
  try {
    return KeystoreAesCipher.decrypt(stored, KeystoreAesCipher.getOrCreateKey())
  } catch (_: Exception) {
    // A failed decryption also yields defaultValue, so callers cannot tell an unreadable entry
    // from a missing one.
    return defaultValue
  }

}

fun CrowdDatabaseHelper.getBoolean(key: String): Boolean {
  // Any stored string other than "true" (ignoring case) reads as false, as does a missing entry.
  return getString(key)?.toBoolean() ?: false
}

/** The functions above in the object form their callers use. */
object PreferenceUtils {
  fun putString(h: CrowdDatabaseHelper, key: String, value: String?) = h.putString(key, value)

  fun putLong(h: CrowdDatabaseHelper, key: String, value: Long) = h.putLong(key, value)

  fun put(h: CrowdDatabaseHelper, key: String, value: Long) = h.putLong(key, value)

  /**
   * The Int is widened to Long, so getLong reads it back.
   */
  fun put(h: CrowdDatabaseHelper, key: String, value: Int) = h.putLong(key, value.toLong())

  fun getString(h: CrowdDatabaseHelper, key: String, defaultValue: String? = null) =
    h.getString(key, defaultValue)

  fun getLong(h: CrowdDatabaseHelper, key: String, defaultValue: Long) = h.getLong(key, defaultValue)

  fun getBoolean(h: CrowdDatabaseHelper, key: String) = h.getBoolean(key)
}
