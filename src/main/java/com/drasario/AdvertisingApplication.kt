package com.drasario

import com.ixdatra.Ixdatra
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource

class AdvertisingApplication {
    companion object {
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
