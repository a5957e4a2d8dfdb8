package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * One registered cell, the same schema for every radio type. Shared concepts use the unified
 * names (channel, ci, pci, tac, mcc, mnc, networkFullName, networkShortName, signalDbm); values
 * only one technology has keep that technology's name.
 */
data class CellInfoRecord(
    @SerializedName("type") val type: RadioType? = null,
    @SerializedName("mcc") val mcc: String? = null,
    @SerializedName("mnc") val mnc: String? = null,
    @SerializedName("networkFullName") val networkFullName: String? = null,
    @SerializedName("networkShortName") val networkShortName: String? = null,
    @SerializedName("ci") val ci: Long? = null,
    @SerializedName("pci") val pci: Int? = null,
    @SerializedName("tac") val tac: Int? = null,
    @SerializedName("channel") val channel: Int? = null,
    @SerializedName("bands") val bands: List<Int>? = null,
    @SerializedName("additionalPlmns") val additionalPlmns: List<String>? = null,
    /** kHz */
    @SerializedName("bandwidth") val bandwidth: Int? = null,
    @SerializedName("signalDbm") val signalDbm: Int? = null,
    @SerializedName("timingAdvance") val timingAdvance: Int? = null,
    // GSM
    @SerializedName("btsInfo") val btsInfo: Int? = null,
    // LTE
    @SerializedName("rsrp") val rsrp: Int? = null,
    @SerializedName("rsrq") val rsrq: Int? = null,
    @SerializedName("cqi") val cqi: Int? = null,
    @SerializedName("ss") val ss: Int? = null,
    @SerializedName("snr") val snr: Int? = null,
    // NR
    @SerializedName("ssRsrp") val ssRsrp: Int? = null,
    @SerializedName("ssRsrq") val ssRsrq: Int? = null,
    @SerializedName("ssSinr") val ssSinr: Int? = null,
    @SerializedName("csiRsrp") val csiRsrp: Int? = null,
    @SerializedName("csiRsrq") val csiRsrq: Int? = null,
    @SerializedName("csiSinr") val csiSinr: Int? = null,
    // TD-SCDMA
    @SerializedName("rscp") val rscp: Int? = null,
    // WCDMA
    @SerializedName("ecNo") val ecNo: Int? = null,
    // CDMA
    @SerializedName("systemId") val systemId: Int? = null,
)
