/*
 * Holds device, locale and OS facts as a Gson payload whose JSON keys are fixed by the
 * annotations, so renaming a property leaves the wire format unchanged. The properties are
 * private, so Gson fills and reads them by reflection while other Kotlin code cannot; os defaults
 * to android and screenOn may be null.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("brand")
    private val brand: String,
    @SerializedName("country")
    private val country: String,
    @SerializedName("device")
    private val device: String,
    @SerializedName("language")
    private val language: String,
    @SerializedName("manufacturer")
    private val manufacturer: String,
    @SerializedName("model")
    private val model: String,
    @SerializedName("os")
    private val os: String = "android",
    @SerializedName("osApiLevel")
    private val osApiLevel: Int,
    @SerializedName("osVersion")
    private val osVersion: String,
    @SerializedName("screenOn")
    private val screenOn: Boolean?,
    @SerializedName("timezone")
    private val timezone: String,
)
