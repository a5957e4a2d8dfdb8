package com.drasario

import com.drasario.helpers.DeviceUuidFactory
import com.drasario.helpers.PrimitiveDataStorage
import java.util.UUID

/**
 * Companion-only holder; udid() reads storage through WapxApplication.context(), so it must not
 * run before the application's onCreate.
 */
class AccountApplication {
    companion object {
        fun onCreate() {
        }

        /**
         * Lookup order is persistent store, then regular store, then a new id. Whatever is found
         * or made ends up in the persistent store, so later calls stop at the first read.
         */
        fun udid(): String {
            var udid = PrimitiveDataStorage.getStringPersistently("keyAccountUdid")
            if (udid == "") {
                udid = PrimitiveDataStorage.getString("keyAccountUdid")
                if (udid == "") {
                    val deviceUuidFactory = DeviceUuidFactory(WapxApplication.context())
                    // Falls back to a random UUID when the device factory yields null.
                    udid = deviceUuidFactory.getDeviceUuid()?.toString() ?: UUID.randomUUID().toString()
                    PrimitiveDataStorage.saveString("keyAccountUdid", udid)
                    PrimitiveDataStorage.saveStringPersistently(WapxApplication.context(), "keyAccountUdid", udid)
                } else {
                    PrimitiveDataStorage.saveStringPersistently(WapxApplication.context(), "keyAccountUdid", udid)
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
            listOf(PrimitiveDataStorage.KEY_ACCOUNT_ID, PrimitiveDataStorage.KEY_REGISTERED_DIGITS_EMAIL,
                PrimitiveDataStorage.KEY_DIGITS_USER_ID, PrimitiveDataStorage.KEY_USERNAME,
                PrimitiveDataStorage.KEY_FIRST_PROFILE_PHOTO_FILENAME, PrimitiveDataStorage.KEY_DID_COMPLETE_CREATE_ACCOUNT,
                PrimitiveDataStorage.KEY_DATE_CREATED_PROFILE, KEY_SUBSCRIPTION_ID).forEach {
                PrimitiveDataStorage.delete(it)
            }
        }

        private const val KEY_SUBSCRIPTION_ID = "kSubscriptionId"
    }
}
