/*
 * Gson model of a device's cellular state, with enums for the registration, data and duplex codes
 * from Android telephony and for the radio type. Every field defaults to null, so a partial read
 * still builds a record. Each fromCode looks its code up exactly and returns null for any code
 * without an entry, so an unknown value comes out absent rather than as a default.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * The `cellular` part of a record, built by [CellularInfoFactory]; every field may be absent.
 */
data class CellularInfo(
    @SerializedName("bandwidths") val bandwidths: List<Int>? = null,
    @SerializedName("cells") val cells: List<CellInfoRecord>? = null,
    @SerializedName("countryCode") val countryCode: String? = null,
    @SerializedName("connectionState") val connectionState: DataState? = null,
    @SerializedName("dataRoam") val dataRoam: Boolean? = null,
    @SerializedName("duplexMode") val duplexMode: DuplexMode? = null,
    @SerializedName("mobileCountryCode") val mobileCountryCode: String? = null,
    @SerializedName("mobileNetworkCode") val mobileNetworkCode: String? = null,
    @SerializedName("mobileDataEnabled") val mobileDataEnabled: Boolean? = null,
    @SerializedName("networkType") val networkType: NetworkType? = null,
    @SerializedName("networkName") val networkName: String? = null,
    @SerializedName("roaming") val roaming: Boolean? = null,
    @SerializedName("registrationState") val registrationState: RegistrationState? = null,
    @SerializedName("simCountryCode") val simCountryCode: String? = null,
    @SerializedName("simMobileCountryCode") val simMobileCountryCode: String? = null,
    @SerializedName("simMobileNetworkCode") val simMobileNetworkCode: String? = null,
    @SerializedName("simProviderName") val simProviderName: String? = null,
    @SerializedName("sims") val sims: List<SimInfo>? = null,
)

/** ServiceState.STATE_* codes. */
enum class RegistrationState(val code: Int) {
    @SerializedName("IN_SERVICE") IN_SERVICE(0),
    @SerializedName("OUT_OF_SERVICE") OUT_OF_SERVICE(1),
    @SerializedName("EMERGENCY_ONLY") EMERGENCY_ONLY(2),
    @SerializedName("POWER_OFF") POWER_OFF(3);

    companion object {
        /**
         * Example: fromCode(0) gives IN_SERVICE, and fromCode(4) gives null.
         */
        fun fromCode(code: Int): RegistrationState? = entries.find { it.code == code }
    }
}

/** TelephonyManager.DATA_* codes. */
enum class DataState(val code: Int) {
    /**
     * -1 has its own entry, so fromCode(-1) gives UNKNOWN rather than null.
     */
    @SerializedName("UNKNOWN") UNKNOWN(-1),
    @SerializedName("DISCONNECTED") DISCONNECTED(0),
    @SerializedName("CONNECTING") CONNECTING(1),
    @SerializedName("CONNECTED") CONNECTED(2),
    @SerializedName("SUSPENDED") SUSPENDED(3),
    @SerializedName("DISCONNECTING") DISCONNECTING(4),
    /**
     * 5 is the highest code listed, so 6 and above give null.
     */
    @SerializedName("HANDOVER_IN_PROGRESS") HANDOVER_IN_PROGRESS(5);

    companion object {
        fun fromCode(code: Int): DataState? = entries.find { it.code == code }
    }
}

/** ServiceState.DUPLEX_MODE_* codes. */
enum class DuplexMode(val code: Int) {
    /**
     * 0 has its own entry, so fromCode(0) gives UNKNOWN rather than null.
     */
    @SerializedName("UNKNOWN") UNKNOWN(0),
    @SerializedName("FDD") FDD(1),
    @SerializedName("TDD") TDD(2);

    companion object {
        fun fromCode(code: Int): DuplexMode? = entries.find { it.code == code }
    }
}

/**
 * Carries no code; the cell readers set it, and it serializes by name, TD_SCDMA with its
 * underscore.
 */
enum class RadioType {
    @SerializedName("GSM") GSM,
    @SerializedName("CDMA") CDMA,
    @SerializedName("WCDMA") WCDMA,
    @SerializedName("TD_SCDMA") TD_SCDMA,
    @SerializedName("LTE") LTE,
    @SerializedName("NR") NR,
}
