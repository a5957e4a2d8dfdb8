/*
 * A product's name and version, serialized by Gson under those keys.
 */
package com.ixdatra.models

import com.google.gson.annotations.SerializedName

data class ProductInfo(
    @SerializedName("name")
    val name: String,
    @SerializedName("version")
    val version: String
)
