/*
 * Holds a consent choice with its source, optional IAB string and a date that defaults to creation
 * time. The constructor parameters are not properties, so Gson writes only the annotated fields
 * granted, source, iabString and date.
 */
package com.ixdatra.consent.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The user's choice, stored by ConsentManager; allowLocation and consentSource are read back as
 * isGranted and source.
 */
class ConsentData(
    allowLocation: Boolean,
    consentSource: ConsentSource?,
    @SerializedName("iabString")
    val iabString: String? = null,
    @SerializedName("date")
    val date: Date? = Date(),
) {
    @SerializedName("granted")
    val isGranted: Boolean = allowLocation

    @SerializedName("source")
    val source: ConsentSource? = consentSource

    /**
     * context is unused; the answer is isGranted.
     */
    fun canCollectPersonalData(context: Context): Boolean = isGranted
}
