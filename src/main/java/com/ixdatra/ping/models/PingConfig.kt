/*
 * Gson target for ping settings; each nullable field stays null when its key is missing from the
 * JSON.
 */
package com.ixdatra.ping.models

import com.google.gson.annotations.SerializedName

internal data class PingConfig(
    @SerializedName("enabled")
    val enabled: Boolean? = null,
    @SerializedName("interval")
    val interval: Long? = null,
    @SerializedName("requireLocation")
    val requireLocation: Boolean? = null
)
