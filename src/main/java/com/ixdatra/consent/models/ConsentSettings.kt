package com.ixdatra.consent.models

import com.google.gson.annotations.SerializedName

/**
 * Texts of the consent dialog, read from the config; missing keys stay null.
 */
data class ConsentSettings(
    @SerializedName("message")
    val message: String,
    @SerializedName("allowText")
    val allowText: String? = null,
    @SerializedName("denyText")
    val denyText: String? = null,
    @SerializedName("required")
    val required: Boolean = false
)
