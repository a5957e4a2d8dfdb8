package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields may be absent; primaryData, slotIndex and subscriptionId are always present.
 */
data class SimInfo(
    @SerializedName("carrier") val carrier: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("eSim") val eSim: Boolean?,
    @SerializedName("mcc") val mcc: String?,
    @SerializedName("mnc") val mnc: String?,
    @SerializedName("primaryData") val primaryData: Boolean,
    @SerializedName("slotIndex") val slotIndex: Int,
    @SerializedName("state") val state: SimState?,
    @SerializedName("subscriptionId") val subscriptionId: Int
)
