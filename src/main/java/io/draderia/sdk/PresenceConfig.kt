/*
 * Remote presence settings: a missing enabled flag counts as off, and a missing interval counts as
 * 60 minutes.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

data class PresenceConfig(
    @SerializedName("enabled")
    val enabled: Boolean? = null,
    @SerializedName("interval")
    val interval: Long? = null,
)
