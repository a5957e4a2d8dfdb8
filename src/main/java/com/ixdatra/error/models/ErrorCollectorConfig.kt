package com.ixdatra.error.models

import com.google.gson.annotations.SerializedName

/**
 * A null enabled means the key was absent from the JSON.
 */
internal data class ErrorCollectorConfig(
  // Whether to enable the error collector
  @SerializedName("enabled")
  val enabled: Boolean? = null
)
