/*
 * Stores only the hex SHA-256 of the PIN in PrimitiveDataStorage and keeps the unlocked flag in
 * memory, so a new process starts locked whenever a PIN is set. setPin also unlocks, and lock
 * clears the flag again until unlock gets the matching PIN.
 */
package com.drasario.kotlin.data.datasource

import com.drasario.helpers.PrimitiveDataStorage
import java.security.MessageDigest

/**
 * The app-lock PIN (stored hashed). Once the right PIN is entered the app stays unlocked for the
 * rest of the process.
 */
object PinDataStore {
    @Volatile
    private var unlocked = false

    /** Whether the PIN screen must be passed now. */
    fun isPinEnabled(): Boolean {
        return PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_LOCK_THE_APP_PIN_CODE_HASHED).isNotEmpty() && !unlocked
    }

    fun setPin(pin: String) {
        PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_LOCK_THE_APP_PIN_CODE_HASHED, hash(pin))
        unlocked = true
    }

    /** Unlocks the app when pin is the stored one. */
    fun unlock(pin: String): Boolean {
        if (hash(pin) == PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_LOCK_THE_APP_PIN_CODE_HASHED)) {
            unlocked = true
        }
        return unlocked
    }

    fun lock() {
        unlocked = false
    }

    /**
     * Each byte becomes two lowercase hex digits, so the stored hash is always 64 characters long.
     */
    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
}
