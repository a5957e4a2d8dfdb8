/*
 * Wraps the app's SharedPreferences in typed get and save helpers and copies selected keys to the
 * Flutter side as JSON commands. Each mapped key pairs a local preference name with a Flutter name
 * and a value type. An outgoing save looks its key up in that list and, on a match, passes a
 * serialized Arguments to FlutterApplication.syncLocalStorageOutgoing. syncFromFlutterToLegacy
 * applies incoming commands by reverse lookup with syncing turned off, so they are not sent back.
 * initMappedVariables must run first: with an empty list, every sync except clearAll finds no key
 * and sends nothing.
 */
package com.drasario.helpers

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.drasario.AccountApplication
import com.drasario.AppSettingsApplication
import com.drasario.FlutterApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

object PrimitiveDataStorage {


    /**
     * These strings are the stored preference names. Changing one leaves values already saved
     * under the old name unreachable, and the key in initMappedVariables changes with it.
     */
    const val KEY_DID_COMPLETE_CREATE_ACCOUNT = "kDidCompleteCreateAccount"
    const val KEY_DATE_CREATED_PROFILE = "kDateCreatedProfile"
    const val KEY_REGISTERED_DIGITS_EMAIL = "kRegisteredDigitsEmail"
    const val KEY_DIGITS_USER_ID = "kDigitsUserId"
    const val KEY_USERNAME = "kUsername"
    const val KEY_FIRST_PROFILE_PHOTO_FILENAME = "kFirstProfilePhotoFilename"
    const val KEY_ACCOUNT_ID = "keyAccountId"
    const val KEY_ACCOUNT_UDID = "keyAccountUdid"
    const val KEY_ACCOUNT_UDID_SECURE = "kUdidSecure"
    const val KEY_DO_NOT_DISTURB_ACTIVATED = "kDoNotDisturbActivated"
    const val KEY_DEBUG_ADAPTY_PREMIUM_LEVEL = "kDebugAdaptyPremiumLevel"

    const val KEY_MEASUREMENT_SYSTEM_OVERRIDE = "kMeasurementSystemOverride"

    const val KEY_DATEMS_LAST_LOADED_TRACKS_FROM_SERVER = "kDateMsLastLoadedTracksFromServer"

    const val KEY_DID_INITIALISE_FILTER_SETTINGS = "kKeyDidInitialiseFilterSettings"
    const val KEY_HIDE_OFFLINE_USERS = "kKeyHideOfflineUsers"
    const val KEY_SHOW_ACTIVE_USERS = "kKeyShowActiveUsers"
    const val KEY_SHOW_ACTIVE_VERS_USERS = "kKeyShowActiveVersUsers"
    const val KEY_SHOW_VERS_USERS = "kKeyShowVersUsers"
    const val KEY_SHOW_PASSIVE_VERS_USERS = "kKeyShowPassiveVersUsers"
    const val KEY_SHOW_PASSIVE_USERS = "kKeyShowPassiveUsers"
    const val KEY_HIDE_NO_PUBLIC_PHOTO_USERS = "kKeyHideNoPublicPhotoUsers"
    const val KEY_HIDE_COUPLEFM = "kKeyHideCoupleFM"
    const val KEY_MIN_AGE = "kKeyMinAge"
    const val KEY_MAX_AGE = "kKeyMaxAge"

    const val KEY_DID_INITIALISE_LOCAL_SETTINGS = "kKeyDidInitialiseLocalFilterSettings"
    const val KEY_MAX_DISTANCE_LOCAL_METRES = "kKeyMaxDistanceLocal"

    const val KEY_SERVER_LOCAL_TIMESTAMP_DIFFERENCE_MS = "kServerLocalTimestampDifferenceMsNew"

    const val KEY_FCM_DEVICE_TOKEN = "kFcmDeviceToken"
    const val KEY_UNIQUE_DEVICE_ID = "kUniqueDeviceId"

    const val KEY_USERS_GRID_SHOW_DISTANCE_DID_INIT = "kKeyUsersGridShowDistanceDidInit"
    const val KEY_USERS_GRID_SHOW_DISTANCE = "kKeyUsersGridShowDistance"

    const val KEY_NEW_MESSAGES_SOUNDS_DID_INIT = "kKeyNewMessagesSoundsDidInit"
    const val KEY_NEW_MESSAGES_SOUNDS = "kKeyNewMessagesSounds"

    const val KEY_NEW_MESSAGES_VIBRATE_DID_INIT = "kKeyNewMessagesVibrateDidInit"
    const val KEY_NEW_MESSAGES_VIBRATE = "kKeyNewMessagesVibrate"

    const val KEY_CAN_SHOW_PERSONALISED_ADS = "kKeyCanShowPersonalisedAds"

    const val KEY_IS_PREMIUM = "kIsPremium"

    // key is gift type
    const val KEY_PREMIUM_TYPE = "kPremiumType"

    const val KEY_SHOULD_SHARE_LOCATION_DATA = "kKeyShouldShareLocationData"

    const val KEY_LOCK_THE_APP_PIN_CODE_HASHED = "lockTheAppPinCodeHashed"

    const val KEY_IS_BANNED_REASON = "kIsBannedReason"
    const val KEY_IS_BANNED = "kIsBanned"
    const val KEY_IS_BANNED_DURATION = "kIsBannedDuration"
    const val KEY_IS_BANNED_REMAINING_MINTUES = "kIsBannedRemainingMinutes"

    const val KEY_IS_BANNED_ACTION_ALLOWED = "kIsBannedActionAllowed"

    /**
     * The value strings drive the when branches that choose a getter or setter, and they are sent
     * as the "type" field of Arguments.
     */
    enum class Type(val value: String) {
        STRING("string"),
        INT("int"),
        LONG("long"),
        BOOL("bool")
    }

    /**
     * The value strings go out as the "command" field. syncFromFlutterToLegacy compares incoming
     * command strings against them.
     */
    enum class Command(val value: String) {
        UPDATE("update"),
        DELETE("delete"),
        CLEARALL("clearAll")
    }

    /**
     * flutterKey is the name used on the Flutter side, legacyKey is the local preference name, and
     * type decides which typed getter or setter handles the value.
     */
    data class MappedVariable(val flutterKey: String, val legacyKey: String, val type: Type)
    /**
     * Empty until initMappedVariables fills it. Each call to that method appends again. find then
     * still returns the first match, but the forEach loops visit every copy, so each value is sent
     * more than once.
     */
    private val KEY_FLUTTERSTORAGE_ALL = mutableListOf<MappedVariable>()

    /**
     * A missing key and a stored -1 both return -1. Call contains to tell them apart.
     */
    fun getInt(key: String): Int {
        return AppSettingsApplication.wapxSharedPreferences().getInt(key, -1)
    }
    /**
     * The write runs later on an IO coroutine, so a getInt right after this call may still return
     * the old value. A delete or clearAll issued just after it can also run before the write, and
     * the write then restores the key.
     */
    fun saveInt(key: String, value: Int, syncToFlutter: Boolean = true) {
        GlobalScope.launch(Dispatchers.IO) {
            val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

            editor.putInt(key, value)
            editor.apply()

            if (syncToFlutter) {
                syncFromLegacyToFlutter(Command.UPDATE, key, value.toString())
            }
        }
    }

    /**
     * A missing key returns -1F.
     */
    fun getFloat(key: String): Float {
        return AppSettingsApplication.wapxSharedPreferences().getFloat(key, -1F)
    }
    /**
     * Asynchronous in the same way as saveInt. The value goes to Flutter as its toString form, for
     * example 1.5F becomes "1.5".
     */
    fun saveFloat(key: String, value: Float, syncToFlutter: Boolean = true) {
        GlobalScope.launch(Dispatchers.IO) {
            val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

            editor.putFloat(key, value)
            editor.apply()

            if (syncToFlutter) {
                syncFromLegacyToFlutter(Command.UPDATE, key, value.toString())
            }
        }
    }

    /**
     * Flutter receives a DELETE for the mapped key with an empty value. Runs on the caller's
     * thread, so a save that follows is not removed.
     */
    fun delete(key: String, syncToFlutter: Boolean = true) {
        val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

        editor.remove(key)
        editor.apply()

        if (syncToFlutter) {
            syncFromLegacyToFlutter(Command.DELETE, key, "")
        }
    }

    /**
     * Returns "" for a missing key and also for a stored null or empty string.
     */
    fun getString(key: String): String {
        return AppSettingsApplication.wapxSharedPreferences().getString(key, "") ?: ""
    }
    /**
     * apply updates SharedPreferences in memory at once and writes to disk in the background. A
     * getString on the next line therefore already sees the value, unlike the coroutine-based
     * saves.
     */
    fun saveString(key: String, value: String, syncToFlutter: Boolean = true) {
        val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

        editor.putString(key, value)
        editor.apply()

        if (syncToFlutter) {
            syncFromLegacyToFlutter(Command.UPDATE, key, value)
        }
    }

    /**
     * Like saveInt, but stored on the caller's thread: getInt sees the value as soon as this
     * returns.
     */
    fun putInt(key: String, value: Int, syncToFlutter: Boolean = true) {
        // Forms a single editor chain, so the value is in memory before the sync message goes out.
        AppSettingsApplication.wapxSharedPreferences().edit().putInt(key, value).apply()

        if (syncToFlutter) {
            syncFromLegacyToFlutter(Command.UPDATE, key, value.toString())
        }
    }

    /**
     * Reads a separate preferences store, which clearAll does not touch.
     */
    fun getStringPersistently(key: String): String {
        return AppSettingsApplication.wapxSharedPreferencesPersistent().getString(key, "") ?: ""
    }
    // this will NOT sync to flutter
    fun saveStringPersistently(context: Context?, key: String, value: String) {
        // Writing and notifying run together on the IO coroutine, so the backup request is made
        // only after a non-null context has allowed the write.
        GlobalScope.launch(Dispatchers.IO) {
            context?.let {
                val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferencesPersistent().edit()
                editor.putString(key, value)
                editor.apply()

                // Tells Android's backup service that data changed, so a later backup can include
                // the persistent store.
                BackupManager(it).dataChanged()
            }
        }
    }

    /**
     * A missing key returns 0L, the same as a stored zero.
     */
    fun getLong(key: String): Long {
        return AppSettingsApplication.wapxSharedPreferences().getLong(key, 0L)
    }
    /**
     * Asynchronous like saveInt. The value goes to Flutter as decimal text, for example 1700L
     * becomes "1700", which toLong accepts on the way back.
     */
    fun saveLong(key: String, value: Long, syncToFlutter: Boolean = true) {
        GlobalScope.launch(Dispatchers.IO) {
            val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

            editor.putLong(key, value)
            editor.apply()

            if (syncToFlutter) {
                syncFromLegacyToFlutter(Command.UPDATE, key, value.toString())
            }
        }
    }

    /**
     * A missing key reads as false.
     */
    fun getBoolean(key: String): Boolean {
        return getBoolean(key, false)
    }
    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return AppSettingsApplication.wapxSharedPreferences().getBoolean(key, defValue)
    }
    /**
     * value.toString yields "true" or "false". These are the only strings toBooleanStrict accepts
     * when Flutter sends the value back.
     */
    fun saveBoolean(key: String, value: Boolean, syncToFlutter: Boolean = true) {
        GlobalScope.launch(Dispatchers.IO) {
            val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

            editor.putBoolean(key, value)
            editor.apply()

            if (syncToFlutter) {
                syncFromLegacyToFlutter(Command.UPDATE, key, value.toString())
            }
        }
    }

    /**
     * Only checks the regular store, not the persistent one.
     */
    fun contains(key: String): Boolean {
        return AppSettingsApplication.wapxSharedPreferences().contains(key)
    }





    /**
     * Clears only the regular preferences. Values saved with saveStringPersistently survive. Runs
     * on the caller's thread, so a save that follows is not cleared.
     */
    fun clearAll(syncToFlutter: Boolean = true) {
        // Runs on the caller's thread. A saveInt, saveFloat, saveLong or saveBoolean coroutine
        // launched just before may still write afterwards and re-create its key.
        val editor: SharedPreferences.Editor = AppSettingsApplication.wapxSharedPreferences().edit()

        // clear is applied before any puts made on the same editor, but this editor has no puts,
        // so the whole regular store is emptied.
        editor.clear()

        editor.apply()

        if (syncToFlutter) {
            // CLEARALL needs no mapping, so it is sent even when the mapping list is empty.
            syncFromLegacyToFlutter(Command.CLEARALL, "", "")
        }
    }

    /**
     * Sends the current value of every stored mapped key to Flutter as an
     * UPDATE. Keys not present locally are skipped.
     */
    fun sendStoredValuesToFlutter() {
        // Reads only, with no local writes. Keys never stored locally are skipped, so getInt's -1
        // or getLong's 0 defaults are not sent for them.
        KEY_FLUTTERSTORAGE_ALL.forEach { mappedVariable ->

            if (contains(mappedVariable.legacyKey)) {
                // Matches on the type's string value. For example, KEY_MIN_AGE is mapped as INT,
                // so a stored 25 goes out as value "25" with type "int".
                when (mappedVariable.type.value) {
                    Type.STRING.value -> {
                        syncFromLegacyToFlutter(Command.UPDATE, mappedVariable.legacyKey, getString(mappedVariable.legacyKey))
                    }
                    Type.INT.value -> {
                        syncFromLegacyToFlutter(Command.UPDATE, mappedVariable.legacyKey, getInt(mappedVariable.legacyKey).toString())
                    }
                    Type.LONG.value -> {
                        syncFromLegacyToFlutter(Command.UPDATE, mappedVariable.legacyKey, getLong(mappedVariable.legacyKey).toString())
                    }
                    Type.BOOL.value -> {
                        syncFromLegacyToFlutter(Command.UPDATE, mappedVariable.legacyKey, getBoolean(mappedVariable.legacyKey).toString())
                    }
                }
            }


        }
    }

    /**
     * Appends to the list rather than replacing it, so it is meant to run once before any sync.
     * The Flutter names given here are the keys Flutter receives and sends back.
     */
    fun initMappedVariables() {
        // accountUserId
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountUserId", PrimitiveDataStorage.KEY_ACCOUNT_ID, PrimitiveDataStorage.Type.INT)
        )

        // accountUdid
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountUdid", PrimitiveDataStorage.KEY_ACCOUNT_UDID, PrimitiveDataStorage.Type.STRING)
        )

        // accountSudid
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountSudid", PrimitiveDataStorage.KEY_ACCOUNT_UDID_SECURE, PrimitiveDataStorage.Type.STRING)
        )

        // accountAuthEmail
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountAuthEmail", PrimitiveDataStorage.KEY_REGISTERED_DIGITS_EMAIL, PrimitiveDataStorage.Type.STRING)
        )

        // accountDidCreate
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountDidCreate", PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT, PrimitiveDataStorage.Type.BOOL)
        )

        // accountCreatedTimestampMs, stored as a string
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountCreatedTimestampMs", PrimitiveDataStorage.KEY_DATE_CREATED_PROFILE, PrimitiveDataStorage.Type.STRING)
        )


        // accountAuthUserId, stored as a string
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountAuthUserId", PrimitiveDataStorage.KEY_DIGITS_USER_ID, PrimitiveDataStorage.Type.STRING)
        )


        // accountUsername
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountUsername", PrimitiveDataStorage.KEY_USERNAME, PrimitiveDataStorage.Type.STRING)
        )


        // accountMainPhotoFilename
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("accountMainPhotoFilename", PrimitiveDataStorage.KEY_FIRST_PROFILE_PHOTO_FILENAME, PrimitiveDataStorage.Type.STRING)
        )

        // tracksLastLoadedFromServer
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("tracksLastLoadedFromServer", PrimitiveDataStorage.KEY_DATEMS_LAST_LOADED_TRACKS_FROM_SERVER, PrimitiveDataStorage.Type.LONG)
        )



        // settingsShowDistanceDidInit
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsShowDistanceDidInit", PrimitiveDataStorage.KEY_USERS_GRID_SHOW_DISTANCE_DID_INIT, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsShowDistance
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsShowDistance", PrimitiveDataStorage.KEY_USERS_GRID_SHOW_DISTANCE, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsNewMessagesSoundsDidInit
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsNewMessagesSoundsDidInit", PrimitiveDataStorage.KEY_NEW_MESSAGES_SOUNDS_DID_INIT, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsNewMessagesSounds
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsNewMessagesSounds", PrimitiveDataStorage.KEY_NEW_MESSAGES_SOUNDS, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsNewMessagesVibrateDidInit
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsNewMessagesVibrateDidInit", PrimitiveDataStorage.KEY_NEW_MESSAGES_VIBRATE_DID_INIT, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsNewMessagesVibrate
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsNewMessagesVibrate", PrimitiveDataStorage.KEY_NEW_MESSAGES_VIBRATE, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsShowPersonalisedAds
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsShowPersonalisedAds", PrimitiveDataStorage.KEY_CAN_SHOW_PERSONALISED_ADS, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsShouldShareLocationData
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsShouldShareLocationData", PrimitiveDataStorage.KEY_SHOULD_SHARE_LOCATION_DATA, PrimitiveDataStorage.Type.BOOL)
        )

        // settingsMeasurementSystemOverride
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("settingsMeasurementSystemOverride", PrimitiveDataStorage.KEY_MEASUREMENT_SYSTEM_OVERRIDE, PrimitiveDataStorage.Type.BOOL)
        )



        // filterDidInit
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterDidInit", PrimitiveDataStorage.KEY_DID_INITIALISE_FILTER_SETTINGS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterHideOfflineUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterHideOfflineUsers", PrimitiveDataStorage.KEY_HIDE_OFFLINE_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterShowActiveUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterShowActiveUsers", PrimitiveDataStorage.KEY_SHOW_ACTIVE_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterShowActiveVersUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterShowActiveVersUsers", PrimitiveDataStorage.KEY_SHOW_ACTIVE_VERS_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterShowVersUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterShowVersUsers", PrimitiveDataStorage.KEY_SHOW_VERS_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterShowVersPassiveUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterShowVersPassiveUsers", PrimitiveDataStorage.KEY_SHOW_PASSIVE_VERS_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterShowPassiveUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterShowPassiveUsers", PrimitiveDataStorage.KEY_SHOW_PASSIVE_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterHideNoPublicPhotoUsers
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterHideNoPublicPhotoUsers", PrimitiveDataStorage.KEY_HIDE_NO_PUBLIC_PHOTO_USERS, PrimitiveDataStorage.Type.BOOL)
        )

        // filterHideCoupleFm
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterHideCoupleFm", PrimitiveDataStorage.KEY_HIDE_COUPLEFM, PrimitiveDataStorage.Type.BOOL)
        )

        // filterAgeFrom
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterAgeFrom", PrimitiveDataStorage.KEY_MIN_AGE, PrimitiveDataStorage.Type.INT)
        )

        // filterAgeTo
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("filterAgeTo", PrimitiveDataStorage.KEY_MAX_AGE, PrimitiveDataStorage.Type.INT)
        )



        // localDidInit
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("localDidInit", PrimitiveDataStorage.KEY_DID_INITIALISE_LOCAL_SETTINGS, PrimitiveDataStorage.Type.BOOL)
        )

        // localDistanceMaxMetres
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("localDistanceMaxMetres", PrimitiveDataStorage.KEY_MAX_DISTANCE_LOCAL_METRES, PrimitiveDataStorage.Type.INT)
        )



        // systemServerLocalTimestampDifference
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("systemServerLocalTimestampDifference", PrimitiveDataStorage.KEY_SERVER_LOCAL_TIMESTAMP_DIFFERENCE_MS, PrimitiveDataStorage.Type.LONG)
        )

        // systemNotificationDeviceToken
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("systemNotificationDeviceToken", PrimitiveDataStorage.KEY_FCM_DEVICE_TOKEN, PrimitiveDataStorage.Type.STRING)
        )

        // systemNotificationDeviceId
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("systemNotificationDeviceId", PrimitiveDataStorage.KEY_UNIQUE_DEVICE_ID, PrimitiveDataStorage.Type.STRING)
        )



        // subscriptionsUserIsPremiumOverride
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("subscriptionsUserIsPremiumOverride", PrimitiveDataStorage.KEY_IS_PREMIUM, PrimitiveDataStorage.Type.BOOL)
        )




        // subscriptionsUserIsPremiumGiftType
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("subscriptionsUserIsPremiumGiftType", PrimitiveDataStorage.KEY_PREMIUM_TYPE, PrimitiveDataStorage.Type.STRING)
        )






        // doNotDisturbActivated
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("doNotDisturbActivated", PrimitiveDataStorage.KEY_DO_NOT_DISTURB_ACTIVATED, PrimitiveDataStorage.Type.BOOL)
        )






        // lockTheAppPinCodeHashed
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("lockTheAppPinCodeHashed", PrimitiveDataStorage.KEY_LOCK_THE_APP_PIN_CODE_HASHED, PrimitiveDataStorage.Type.STRING)
        )


        // bannedReason
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("bannedReason", PrimitiveDataStorage.KEY_IS_BANNED_REASON, PrimitiveDataStorage.Type.STRING)
        )

        // bannedIsBanned
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("bannedIsBanned", PrimitiveDataStorage.KEY_IS_BANNED, PrimitiveDataStorage.Type.BOOL)
        )

        // bannedDurationMinutes
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("bannedDurationMinutes", PrimitiveDataStorage.KEY_IS_BANNED_DURATION, PrimitiveDataStorage.Type.INT)
        )

        // bannedRemainingMinutes
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("bannedRemainingMinutes", PrimitiveDataStorage.KEY_IS_BANNED_REMAINING_MINTUES, PrimitiveDataStorage.Type.INT)
        )

        // bannedActionAllowed
        KEY_FLUTTERSTORAGE_ALL.add(
            MappedVariable("bannedActionAllowed", PrimitiveDataStorage.KEY_IS_BANNED_ACTION_ALLOWED, PrimitiveDataStorage.Type.STRING)
        )
    }

    /**
     * Unlike sendStoredValuesToFlutter, this writes each stored value back through its save
     * method, and the save is what sends it. For INT, LONG and BOOL keys, that save and send
     * happen later on IO coroutines, in no set order.
     */
    fun syncAllLegacyStorageToFlutter() {
        KEY_FLUTTERSTORAGE_ALL.forEach { mappedVariable ->

            if (mappedVariable.legacyKey == KEY_ACCOUNT_UDID) {
                // Runs before the contains check, so the udid is stored and sent even if the key
                // was never saved. Because saveString applies in memory at once, contains is true
                // for it on the next line.
                saveString(mappedVariable.legacyKey, AccountApplication.udid(), true)
            }

            // Keys never stored locally are skipped, so no default values are created here.
            if (contains(mappedVariable.legacyKey)) {
                when (mappedVariable.type.value) {
                    Type.STRING.value -> {
                        // The udid was already saved and sent above. Skipping it here avoids
                        // sending it a second time.
                        if (mappedVariable.legacyKey != KEY_ACCOUNT_UDID) {
                            saveString(mappedVariable.legacyKey, getString(mappedVariable.legacyKey), true)
                        }
                    }
                    Type.INT.value -> {
                        saveInt(mappedVariable.legacyKey, getInt(mappedVariable.legacyKey), true)
                    }
                    Type.LONG.value -> {
                        saveLong(mappedVariable.legacyKey, getLong(mappedVariable.legacyKey), true)
                    }
                    Type.BOOL.value -> {
                        saveBoolean(mappedVariable.legacyKey, getBoolean(mappedVariable.legacyKey), true)
                    }
                }
            }
        }
    }

    /**
     * Gson uses these property names as JSON keys. For example, saveBoolean(KEY_IS_BANNED, true)
     * sends {"command":"update","key":"bannedIsBanned","value":"true","type":"bool"}.
     */
    data class Arguments(
        val command: String,
        val key: String,
        val value: String,
        val type: String
    )

    /**
     * Called by the save, delete and clearAll methods when syncToFlutter is true. For a key with
     * no mapping, such as KEY_DEBUG_ADAPTY_PREMIUM_LEVEL, nothing is sent.
     */
    private fun syncFromLegacyToFlutter(command: Command, legacyKey: String, legacyValueAsString: String) {
        /**
         * clearAll carries no key, so it is sent with all other fields empty:
         * {"command":"clearAll","key":"","value":"","type":""}.
         */
        if (command == Command.CLEARALL) {
            val arguments = Arguments(
                command = command.value,
                key = "",
                value = "",
                type = ""
            )
            val gson = Gson()
            val cmd = gson.toJson(arguments)
            FlutterApplication.syncLocalStorageOutgoing(cmd)
        }
        else {
            // Looks up by local key, and the Flutter name and type come from the mapping. When
            // saveInt and the other coroutine-based saves call this, the message goes out from the
            // IO thread.
            KEY_FLUTTERSTORAGE_ALL.find { it.legacyKey == legacyKey }?.let { mappedVariable ->
                val arguments = Arguments(
                    command = command.value,
                    key = mappedVariable.flutterKey,
                    value = legacyValueAsString,
                    type = mappedVariable.type.value
                )
                val gson = Gson()
                val cmd = gson.toJson(arguments)
                FlutterApplication.syncLocalStorageOutgoing(cmd)
            }
        }
    }

    /**
     * Applies a command that came from Flutter. For example, ("update", "filterAgeFrom", "25")
     * finds KEY_MIN_AGE with type INT and calls saveInt(KEY_MIN_AGE, 25, false). Every local write
     * here passes syncToFlutter = false, so the change is not sent back to Flutter.
     */
    fun syncFromFlutterToLegacy(commandString: String, flutterKey: String, flutterValueAsString: String) {
        // Any command string other than "delete" or "clearAll" is handled as UPDATE, including an
        // empty or misspelled one.
        val command = if (commandString == Command.DELETE.value) Command.DELETE
        else if (commandString == Command.CLEARALL.value) Command.CLEARALL else Command.UPDATE
        // Clears only the regular store. Values saved with saveStringPersistently stay.
        if (command == Command.CLEARALL) {
            clearAll(syncToFlutter = false)
        }
        else {
            // An unknown Flutter key matches nothing, and the command is ignored without any log.
            KEY_FLUTTERSTORAGE_ALL.find { it.flutterKey == flutterKey }?.let { mappedVariable ->

                if (command == Command.DELETE) {
                    // The delete runs on the caller's thread, while an INT, LONG or BOOL update
                    // runs later on an IO coroutine. An update followed at once by a delete of the
                    // same key can therefore end with the value stored.
                    delete(mappedVariable.legacyKey, syncToFlutter = false)
                }
                else {
                    // Parses the text into the mapped type before saving, so a mismatch between
                    // the type Flutter uses and the mapping shows up here as a parse failure.
                    when (mappedVariable.type.value) {
                        Type.STRING.value -> {
                            saveString(mappedVariable.legacyKey, flutterValueAsString, syncToFlutter = false)
                        }
                        Type.INT.value -> {
                            // toInt throws NumberFormatException for text that is not an Int, such
                            // as "", "2.5" or a value beyond the Int range.
                            saveInt(mappedVariable.legacyKey, flutterValueAsString.toInt(), syncToFlutter = false)
                        }
                        Type.LONG.value -> {
                            // toLong throws NumberFormatException for an empty or non-numeric
                            // string.
                            saveLong(mappedVariable.legacyKey, flutterValueAsString.toLong(), syncToFlutter = false)
                        }
                        Type.BOOL.value -> {
                            // toBooleanStrict accepts only "true" or "false", case-sensitive, and
                            // throws IllegalArgumentException for anything else, such as "1" or
                            // "True".
                            saveBoolean(mappedVariable.legacyKey, flutterValueAsString.toBooleanStrict(), syncToFlutter = false)
                        }
                        else -> {
                            Timber.e("XXXL: Error in syncFromFlutterToLegacy because mappedType is unknown")
                        }
                    }
                }
            }
        }
    }
}
