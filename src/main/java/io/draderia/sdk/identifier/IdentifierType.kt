package io.draderia.sdk.identifier

import com.google.gson.annotations.SerializedName

enum class IdentifierType {
    @SerializedName("HUAWEI") HUAWEI,
}
