/*
 * Returns the UUID string already saved in the preferences when there is one; otherwise it builds
 * a UUID, writes it there and returns it.
 */
package com.drasario.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * One UUID per device: made from ANDROID_ID (random when the device has none) and kept in its own
 * preferences file, so every later call answers the same id.
 */
class DeviceUuidFactory(private val context: Context) {

    @SuppressLint("HardwareIds")
    fun getDeviceUuid(): UUID? {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        prefs.getString(PREFS_DEVICE_ID, null)?.let { return UUID.fromString(it) }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // nameUUIDFromBytes gives the same UUID for the same ANDROID_ID, so a device with an
        // ANDROID_ID gets its old value back after its preferences are cleared, while a random
        // UUID would change.
        val uuid = if (androidId.isNullOrEmpty()) UUID.randomUUID()
        else UUID.nameUUIDFromBytes(androidId.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply()
        return uuid
    }

    companion object {
        private const val PREFS_FILE = "device_id"
        private const val PREFS_DEVICE_ID = "device_id"
    }
}
