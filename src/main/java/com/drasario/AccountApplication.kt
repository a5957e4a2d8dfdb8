/*
 * Keeps the signed-in account's state in PrimitiveDataStorage under fixed keys and reads it back
 * through static companion functions that hold no state of their own. Getters and setters pair up
 * over the same key, and checks such as hasAccount, isLoggedIn and hasProfile are built from those
 * getters. udid() is the one value created on demand and copied into both the regular and the
 * persistent store, and clearAccount does not delete it.
 */
package com.drasario

import com.drasario.helpers.DeviceUuidFactory
import android.location.Location
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.flow.banned.BannedModels
import java.util.Locale
import java.util.UUID

class AccountApplication {
    companion object {
        fun onCreate() {
        }

        /**
         * Looks in the persistent store first, then in the regular one. Only when both give an
         * empty string does it build a new id from DeviceUuidFactory, falling back to a random
         * UUID when that yields null, and it writes the new id to both stores. An id found only in
         * the regular store is copied into the persistent one, so later calls return it from the
         * first lookup.
         */
        fun udid(): String {
            var udid = PrimitiveDataStorage.getStringPersistently(PrimitiveDataStorage.KEY_ACCOUNT_UDID)
            if (udid == "") {
                udid = PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_ACCOUNT_UDID)
                if (udid == "") {
                    val deviceUuidFactory = DeviceUuidFactory(WapxApplication.context())
                    udid = deviceUuidFactory.getDeviceUuid()?.toString() ?: UUID.randomUUID().toString()
                    PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_ACCOUNT_UDID, udid)
                    PrimitiveDataStorage.saveStringPersistently(WapxApplication.context(), PrimitiveDataStorage.KEY_ACCOUNT_UDID, udid)
                } else {
                    PrimitiveDataStorage.saveStringPersistently(WapxApplication.context(), PrimitiveDataStorage.KEY_ACCOUNT_UDID, udid)
                }
            }
            return udid
        }

        /** The account's user id on the backend; -1 when none is stored. */
        fun getUserId(): Int {
            return PrimitiveDataStorage.getInt(PrimitiveDataStorage.KEY_ACCOUNT_ID)
        }

        fun setUserId(userId: Int) {
            PrimitiveDataStorage.putInt(PrimitiveDataStorage.KEY_ACCOUNT_ID, userId)
        }

        /** The e-mail the account signs in with. */
        fun setEmail(email: String) {
            PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_REGISTERED_DIGITS_EMAIL, email)
        }

        fun getEmail(): String {
            return PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_REGISTERED_DIGITS_EMAIL)
        }

        fun setSubscriptionId(subscriptionId: String) {
            PrimitiveDataStorage.saveString(KEY_SUBSCRIPTION_ID, subscriptionId)
        }

        fun getSubscriptionId(): String {
            return PrimitiveDataStorage.getString(KEY_SUBSCRIPTION_ID)
        }

        /** Forgets the signed-in account; the device id stays. */
        fun clearAccount() {
            // Only these keys are deleted; the in-prison flag, both locations and the country code
            // are not in the list and survive a sign-out.
            listOf(PrimitiveDataStorage.KEY_ACCOUNT_ID, PrimitiveDataStorage.KEY_REGISTERED_DIGITS_EMAIL,
                PrimitiveDataStorage.KEY_DIGITS_USER_ID, PrimitiveDataStorage.KEY_USERNAME,
                PrimitiveDataStorage.KEY_FIRST_PROFILE_PHOTO_FILENAME, PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT,
                PrimitiveDataStorage.KEY_DATE_CREATED_PROFILE, KEY_SUBSCRIPTION_ID).forEach {
                PrimitiveDataStorage.delete(it)
            }
        }

        /** An account is stored on this device. */
        fun hasAccount(): Boolean {
            // Any id of zero or below, including the -1 default, counts as no account.
            return getUserId() > 0
        }

        /** Signed in: an account whose creation or log-in completed. */
        fun isLoggedIn(): Boolean {
            // A stored id alone is not enough; the completion flag must also be true.
            return hasAccount() && PrimitiveDataStorage.getBoolean(PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT)
        }

        /** The profile exists once it has a name. */
        fun hasProfile(): Boolean {
            // isNotBlank means a name made only of spaces still counts as no profile.
            return userName().isNotBlank()
        }

        fun userName(): String {
            return PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_USERNAME)
        }

        /** The main photo's id; "" when there is none. */
        fun pictureId(): String {
            return PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_FIRST_PROFILE_PHOTO_FILENAME)
        }

        /** A restricted account (it may look, not act). */
        fun isInPrison(): Boolean {
            return PrimitiveDataStorage.getBoolean(KEY_IN_PRISON)
        }

        /** Stores what the backend says of the account. */
        fun updateAccount(userName: String, pictureId: String, inPrison: Boolean) {
            // All three values are overwritten together, so a blank pictureId clears the stored
            // photo id.
            PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_USERNAME, userName)
            PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_FIRST_PROFILE_PHOTO_FILENAME, pictureId)
            PrimitiveDataStorage.saveBoolean(KEY_IN_PRISON, inPrison)
        }

        fun updateUserLocation(location: Location) {
            // Coordinates are kept as strings via toString and parsed back in getLocation.
            PrimitiveDataStorage.saveString(KEY_LATITUDE, location.latitude.toString())
            PrimitiveDataStorage.saveString(KEY_LONGITUDE, location.longitude.toString())
        }

        /** The last known own location (latitude, longitude); 0, 0 before any. */
        fun getLocation(): Pair<Double, Double> {
            // Each coordinate is parsed on its own, and an empty or unparsable value becomes 0.0.
            // So a missing latitude with a stored longitude gives (0.0, longitude).
            return Pair(PrimitiveDataStorage.getString(KEY_LATITUDE).toDoubleOrNull() ?: 0.0,
                PrimitiveDataStorage.getString(KEY_LONGITUDE).toDoubleOrNull() ?: 0.0)
        }

        /** The location chosen in travel mode, or null when none is set. */
        fun getTravelLocation(): Pair<Double, Double>? {
            // If either coordinate fails to parse the result is null, so a half-set travel
            // location counts as none.
            val latitude = PrimitiveDataStorage.getString(KEY_TRAVEL_LATITUDE).toDoubleOrNull() ?: return null
            val longitude = PrimitiveDataStorage.getString(KEY_TRAVEL_LONGITUDE).toDoubleOrNull() ?: return null
            return Pair(latitude, longitude)
        }

        fun updateCountryCode(countryCode: String?) {
            // A null code is stored as an empty string rather than deleting the key.
            PrimitiveDataStorage.saveString(KEY_COUNTRY_CODE, countryCode ?: "")
        }

        /** The user's language code. */
        fun getLanguage(): String {
            // Read from the device's default Locale on each call, not from storage, e.g. "en" for
            // English.
            return Locale.getDefault().language
        }

        /** The ban as the backend last reported it (the banned* keys Flutter shares). */
        fun bannedStatus(): BannedModels.BanStatus {
            // The stored value is a count of minutes, which becomes an absolute end time in
            // milliseconds. For example, 30 minutes read at time T gives T + 1,800,000, and 0 or a
            // negative count gives 0L. The 60_000L literal makes the multiplication Long, so large
            // minute counts do not overflow Int.
            val remainingMinutes = PrimitiveDataStorage.getInt(PrimitiveDataStorage.KEY_IS_BANNED_REMAINING_MINTUES)
            return BannedModels.BanStatus(
                PrimitiveDataStorage.getBoolean(PrimitiveDataStorage.KEY_IS_BANNED),
                PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_IS_BANNED_REASON),
                PrimitiveDataStorage.getString(PrimitiveDataStorage.KEY_IS_BANNED_ACTION_ALLOWED),
                if (remainingMinutes > 0) System.currentTimeMillis() + remainingMinutes * 60_000L else 0L,
                PrimitiveDataStorage.getString(KEY_BAN_ID))
        }

        private const val KEY_SUBSCRIPTION_ID = "kSubscriptionId"
        private const val KEY_IN_PRISON = "kIsInPrison"
        private const val KEY_LATITUDE = "kUserLatitude"
        private const val KEY_LONGITUDE = "kUserLongitude"
        private const val KEY_TRAVEL_LATITUDE = "kTravelLatitude"
        private const val KEY_TRAVEL_LONGITUDE = "kTravelLongitude"
        private const val KEY_COUNTRY_CODE = "kCountryCode"
        private const val KEY_BAN_ID = "kIsBannedId"
    }
}
