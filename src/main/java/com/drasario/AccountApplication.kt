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
    }
}
