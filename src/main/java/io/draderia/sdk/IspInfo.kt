/*
 * Gson-mapped ISP record with an optional ASN and organization.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

data class IspInfo(
    @SerializedName("asn") val asn: Long? = null,
    @SerializedName("org") val org: String? = null,
)
