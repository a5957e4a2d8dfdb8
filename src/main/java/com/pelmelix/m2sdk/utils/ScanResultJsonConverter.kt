/*
 * Turns a list of Wi-Fi scan results into a JSON array with one object per result, built in a
 * single pass. Each object has a fixed key set: identity, signal, timing, carrier details read
 * from the result's text form, multi-link data and information elements. Keys the running OS
 * version cannot supply are still written, as JSON null or an empty array.
 */
package com.pelmelix.m2sdk.utils

import android.net.wifi.ScanResult
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object ScanResultJsonConverter {
    /**
     * A null value is written as JSONObject.NULL rather than plain null, because org.json's put
     * with null removes the key, and every object should carry every key.
     */
    fun scanResultsToJson(results: List<ScanResult>): JSONArray {
        // System time offset to calculate scanResult timestamp from time since boot
        val offset = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        val scanResultsJson = JSONArray()

        for (result in results) {
            val scanResultJson = JSONObject()

            // The scan timestamp counts microseconds since boot, so dividing by 1000 gives
            // milliseconds and adding the offset gives wall-clock time. Example: timestamp
            // 5,000,000 µs with an offset of 1,000,000,000 ms gives 1,000,005,000 ms.
            val timestamp = (result.timestamp / 1000) + offset

            // Any exception while reading either SSID source leaves the SSID null and does not
            // abort the whole conversion.
            val ssid: String? = try {
                val ssidFromResultSsid: String? = result.SSID

                val ssidFromWifiSsid: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.wifiSsid?.let {
                        val wifiSsidString = it.toString()
                        // removeSurrounding strips the quotes only when both ends carry one, so an
                        // unquoted form passes through unchanged.
                        wifiSsidString.removeSurrounding("\"")
                    }
                } else {
                    null
                }

                // SSID takes precedence, and wifiSsid is used only when SSID is null.
                ssidFromResultSsid ?: ssidFromWifiSsid
            } catch (e: Exception) {
                null
            }

            scanResultJson.put("ssid", ssid ?: JSONObject.NULL)
            scanResultJson.put("bssid", result.BSSID ?: JSONObject.NULL)
            scanResultJson.put("timestamp", timestamp)
            scanResultJson.put("rssi", result.level)
            scanResultJson.put("frequency", result.frequency)
            scanResultJson.put("capabilities", result.capabilities ?: JSONObject.NULL)

            val resultString = result.toString()
            // Carrier fields are parsed from the result's text form, capturing up to the next
            // comma. "Carrier AP:" does not match inside "Carrier AP EAP Type:", because " EAP"
            // follows "Carrier AP" there instead of a colon.
            val carrierApPattern = Regex("Carrier AP:\\s*([^,]+)")
            val carrierApEapTypePattern = Regex("Carrier AP EAP Type:\\s*([^,]+)")

            val carrierAp = carrierApPattern.find(resultString)?.groupValues?.get(1)?.trim()
            val carrierApEapType = carrierApEapTypePattern.find(resultString)?.groupValues?.get(1)?.trim()

            // A match that trims to an empty string is written as null, the same as no match at
            // all.
            scanResultJson.put("carrier_ap",
                if (carrierAp.isNullOrEmpty()) JSONObject.NULL else carrierAp
            )
            scanResultJson.put("carrier_ap_eap_type",
                if (carrierApEapType.isNullOrEmpty()) JSONObject.NULL else carrierApEapType
            )
            scanResultJson.put("is_passport_network", result.isPasspointNetwork)

            // Before Android 13 no multi-link data is read, so the link ID and MLD address become
            // null and the link list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                scanResultJson.put("ap_mlo_link_id", result.apMloLinkId)
                scanResultJson.put("ap_mld_mac_address", result.apMldMacAddress ?: JSONObject.NULL)

                val mloLinksJson = result.affiliatedMloLinks.map { mloLink ->
                    val mloLinkJson = JSONObject()

                    mloLinkJson.put("ap_mac_address", mloLink.apMacAddress ?: JSONObject.NULL)
                    mloLinkJson.put("band", mloLink.band)
                    mloLinkJson.put("channel", mloLink.channel)
                    mloLinkJson.put("link_id", mloLink.linkId)
                    // Per-link RSSI and link speeds exist only from Android 14, so older releases
                    // write nulls to keep the key set fixed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        mloLinkJson.put("rssi", mloLink.rssi)
                        mloLinkJson.put("rx_link_speed_mbps", mloLink.rxLinkSpeedMbps)
                        mloLinkJson.put("tx_link_speed_mbps", mloLink.txLinkSpeedMbps)
                    } else {
                        mloLinkJson.put("rssi", JSONObject.NULL)
                        mloLinkJson.put("rx_link_speed_mbps", JSONObject.NULL)
                        mloLinkJson.put("tx_link_speed_mbps", JSONObject.NULL)
                    }
                    mloLinkJson.put("sta_mac_address", mloLink.staMacAddress ?: JSONObject.NULL)
                    mloLinkJson.put("state", mloLink.state)

                    mloLinkJson
                }
                scanResultJson.put("affiliated_mlo_links", JSONArray(mloLinksJson))
            } else {
                scanResultJson.put("ap_mlo_link_id", JSONObject.NULL)
                scanResultJson.put("ap_mld_mac_address", JSONObject.NULL)
                scanResultJson.put("affiliated_mlo_links", JSONArray())
            }


            // Information elements are read only from Android 11 and are null before it, not an
            // empty array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val informationElementsJson = result.informationElements.map { informationElement ->
                    val informationElementJson = JSONObject()
                    // An element whose buffer has no remaining bytes maps to null and is dropped
                    // by filterNotNull. Kept elements carry their payload as unwrapped Base64.
                    if (informationElement.getBytes().remaining() > 0) {
                        informationElementJson.put("id", informationElement.id)
                        informationElementJson.put("id_ext", informationElement.idExt)

                        val buffer = informationElement.getBytes()
                        val bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        buffer.rewind() // Reset buffer position
                        val base64String = Base64.encodeToString(bytes, Base64.NO_WRAP)

                        informationElementJson.put("bytes", base64String)

                        informationElementJson
                    } else {
                        null
                    }
                }.filterNotNull()

                scanResultJson.put("information_elements", JSONArray(informationElementsJson))
            } else {
                scanResultJson.put("information_elements", JSONObject.NULL)
            }

            scanResultsJson.put(scanResultJson)
        }

        return scanResultsJson
    }
}
