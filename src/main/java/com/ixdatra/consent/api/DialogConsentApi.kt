/*
 * Implements ConsentApi with a new ConsentDialogController for each show, given the callback
 * before it shows, and reads stored consent straight from ConsentManager.
 */
package com.ixdatra.consent.api

import android.content.Context
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.dialog.ConsentDialogController
import com.ixdatra.consent.models.ConsentData

internal class DialogConsentApi : ConsentApi {

    override fun show(context: Context, callback: ((ConsentData?) -> Unit)?) {
        ConsentDialogController(context).apply { setConsentCallback(callback) }.show()
    }

    override fun getConsent(context: Context): ConsentData? = ConsentManager.get(context)
}
