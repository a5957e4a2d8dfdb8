/*
 * ServiceLocator supplies DialogConsentApi for this interface.
 */
package com.ixdatra.consent.api

import android.content.Context
import com.ixdatra.consent.models.ConsentData

/**
 * The consent API for the host app: ask for consent and read it.
 */
interface ConsentApi {

    /**
     * Shows the consent dialog over [context] (an Activity); the callback gets the choice, or null
     * when no dialog could be shown.
     */
    fun show(context: Context, callback: ((ConsentData?) -> Unit)?)

    /**
     * Reads the stored choice without showing anything; null until a choice has been stored.
     */
    fun getConsent(context: Context): ConsentData?
}
