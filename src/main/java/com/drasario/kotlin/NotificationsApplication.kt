/*
 * Saves the push token under the FCM key of PrimitiveDataStorage and asks
 * NotificationManagerCompat whether this app's notifications are allowed.
 */
package com.drasario.kotlin

import androidx.core.app.NotificationManagerCompat
import com.drasario.WapxApplication
import com.drasario.helpers.PrimitiveDataStorage

object NotificationsApplication {

    fun setPushToken(token: String) {
        PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_FCM_DEVICE_TOKEN, token)
    }

    fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(WapxApplication.context()).areNotificationsEnabled()
    }
}
