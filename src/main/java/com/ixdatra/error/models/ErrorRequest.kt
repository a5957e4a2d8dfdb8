/*
 * Defines the JSON body of an error report, with Gson writing each property under the key named in
 * its annotation.
 */
package com.ixdatra.error.models

import com.google.gson.annotations.SerializedName
import com.ixdatra.models.Adapter
import com.ixdatra.models.AppInfo
import com.ixdatra.models.Device

/**
 * Only asset may be null.
 */
internal data class ErrorRequest(
  @SerializedName("adapter")
  val adapter: Adapter,
  @SerializedName("asset")
  val asset: String?,
  @SerializedName("client")
  val client: AppInfo,
  @SerializedName("device")
  val device: Device,
  @SerializedName("stackTrace")
  val stackTrace: String,
  @SerializedName("version")
  val version: String
)
