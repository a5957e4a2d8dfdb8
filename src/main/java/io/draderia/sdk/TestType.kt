/*
 * Defines the three test kinds, serialized by Gson under their own names.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

enum class TestType {
    @SerializedName("COVERAGE")
    COVERAGE,

    @SerializedName("PRESENCE")
    PRESENCE,

    @SerializedName("SPEEDTEST")
    SPEEDTEST
}
