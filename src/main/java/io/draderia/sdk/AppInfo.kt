/*
 * Gson models of the host app's state: location permission, foreground time, process importance
 * and version, each field under its own JSON key.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * The `client` part of a record: the host app's state.
 */
data class AppInfo(
    @SerializedName("locationInfo") val locationInfo: LocationInfo,
    /** Seconds in the foreground so far; null in the background. */
    @SerializedName("foregroundDuration") val foregroundDuration: Long?,
    @SerializedName("processImportance") val processImportance: ProcessImportance,
    @SerializedName("appVersionCode") val appVersionCode: Long?,
    @SerializedName("appVersionName") val appVersionName: String?,
)

/**
 * Serialized as the constant names; only these two states are told apart.
 */
enum class ProcessImportance {
    @SerializedName("FOREGROUND") FOREGROUND,
    @SerializedName("BACKGROUND") BACKGROUND,
}

/** Whether the app's manifest requests fine location. */
data class LocationInfo(
    @SerializedName("accessFineLocation") val accessFineLocation: Boolean,
)
