/*
 * Carries two nullable consent strings, serialized by Gson under the keys tcString and uspString.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

data class ConsentInfo(
    @SerializedName("tcString") val tcString: String?,
    @SerializedName("uspString") val uspString: String?,
)
