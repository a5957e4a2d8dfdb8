package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * Serialized as the encrypted request body; these three keys form the wire format.
 */
internal data class EncryptedPayload(
    @SerializedName("data")
    val data: String,
    @SerializedName("iv")
    val iv: String,
    @SerializedName("key")
    val key: String,
)
