/*
 * One adapter's id, version and optional extras, under the JSON keys shown.
 */
package com.ixdatra.models

import com.google.gson.annotations.SerializedName

data class Adapter(
    @SerializedName("extras")
    val extras: Extras?,
    @SerializedName("id")
    val id: String,
    @SerializedName("version")
    val version: String
)
