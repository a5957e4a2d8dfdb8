/*
 * Describes the device's locale, time zone, hardware, operating system and emulator status as one
 * Gson-mapped record. Every field is non-null; systemVersion is the only number, isEmulator the
 * only boolean, and each JSON key matches its property name.
 */
package com.ixdatra.models

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("country")
    val country: String,
    @SerializedName("device")
    val device: String,
    @SerializedName("isEmulator")
    val isEmulator: Boolean,
    @SerializedName("fingerprint")
    val fingerprint: String,
    @SerializedName("language")
    val language: String,
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("platform")
    val platform: String,
    @SerializedName("systemName")
    val systemName: String,
    @SerializedName("systemVersion")
    val systemVersion: Int,
    @SerializedName("timeZone")
    val timeZone: String
)
