/*
 * Gathers the host app's identity, versions, permissions, foreground flag and DeviceState into one
 * Gson-mapped record. Only versionCode and versionName may be null, and each JSON key matches its
 * property name.
 */
package com.ixdatra.models

import com.google.gson.annotations.SerializedName

data class AppInfo(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("state")
    val state: DeviceState,
    @SerializedName("isForeground")
    val isForeground: Boolean,
    @SerializedName("id")
    val id: String,
    @SerializedName("grantedPermissions")
    val grantedPermissions: List<String>,
    @SerializedName("permissions")
    val permissions: List<String>,
    @SerializedName("version")
    val version: String,
    @SerializedName("versionCode")
    val versionCode: Long?,
    @SerializedName("versionName")
    val versionName: String?
)
