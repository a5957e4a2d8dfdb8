package com.drasario

import com.ixdatra.Ixdatra
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.SubscriptionsApplication

class AdvertisingApplication {
    /** An in-house full-screen offer; blank image URL = none. */
    data class Ffa(val id: Int = 0, val imageUrl: String = "", val backgroundColor: String = "", val targetUrl: String = "")

    companion object {
        /** An offer shows at most once in this time. */
        const val FFA_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val KEY_FFA_LAST_SHOWN = "kFfaLastShownMs"
        private const val KEY_FFA_LAST_ID = "kFfaLastShownId"

        @Volatile
        private var currentFfa = Ffa()

        fun ffa(): Ffa = currentFfa

        /** The offer the backend hands out now. */
        fun updateFfa(ffa: Ffa?) {
            currentFfa = ffa ?: Ffa()
        }

        /** Not for subscribers, and not again within FFA_INTERVAL_MS. */
        fun shouldShowFfa(): Boolean {
            return !SubscriptionsApplication.isSubscribed() &&
                System.currentTimeMillis() - PrimitiveDataStorage.getLong(KEY_FFA_LAST_SHOWN) >= FFA_INTERVAL_MS
        }

        fun markFfaShown(id: Int) {
            PrimitiveDataStorage.saveString(KEY_FFA_LAST_ID, id.toString())
            PrimitiveDataStorage.saveLong(KEY_FFA_LAST_SHOWN, System.currentTimeMillis())
        }

        fun onFfaDismissed() {
            currentFfa = Ffa()
        }

        /** The user acted on another user (favourite, block); counted for the ads' frequency. */
        fun setUserInteracted(interacted: Boolean) {
            PrimitiveDataStorage.saveBoolean(KEY_USER_INTERACTED, interacted)
        }

        fun onProfileViewed() {
            PrimitiveDataStorage.putInt(KEY_PROFILES_VIEWED, maxOf(0, PrimitiveDataStorage.getInt(KEY_PROFILES_VIEWED)) + 1)
        }

        private const val KEY_USER_INTERACTED = "kAdsUserInteracted"
        private const val KEY_PROFILES_VIEWED = "kAdsProfilesViewed"

        // The partner SDKs start with the Kotlin components; each runs once consent allows it.
        fun onCreate() {
            Ixdatra.start(WapxApplication.context())
        }

        // The app's location-sharing setting is the user's consent for the partners.
        fun shouldShareLocationData(shouldShare: Boolean): Boolean {
            val consent = ConsentData(allowLocation = shouldShare, consentSource = ConsentSource.APP)
            ConsentManager.set(WapxApplication.context(), consent, true)
            return true
        }
    }
}
