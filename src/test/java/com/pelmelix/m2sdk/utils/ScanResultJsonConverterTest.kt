/*
 * Builds Wi-Fi ScanResult objects by hand and checks the JSON that ScanResultJsonConverter makes
 * from them. The first test covers the plain fields, the multi-link fields, information elements
 * as Base64, and the conversion of the scan timestamp to wall-clock time. The second covers the
 * SSID fallback to WifiSsid, a missing SSID, and repeated conversion of the same result.
 */
package com.pelmelix.m2sdk.utils

import android.net.MacAddress
import android.net.wifi.MloLink
import android.net.wifi.ScanResult
import android.net.wifi.WifiSsid
import android.os.SystemClock
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanResultJsonConverterTest {
    /**
     * Every field except the SSIDs is fixed, so the tests compare against literals; the second
     * information element carries no bytes.
     */
    private fun scanResult(ssid: String?, wifiSsid: WifiSsid? = null) = ScanResult().apply {
        SSID = ssid
        this.wifiSsid = wifiSsid
        BSSID = "aa:bb:cc:dd:ee:01"
        capabilities = "[WPA2-PSK-CCMP][ESS]"
        level = -61
        frequency = 5180
        // ScanResult.timestamp is in microseconds since boot, so 90,000,000 is 90,000 ms after
        // boot.
        timestamp = 90_000_000L
        informationElements = arrayOf(
            ScanResult.InformationElement(221, 0, byteArrayOf(1, 2, 3)),
            ScanResult.InformationElement(255, 35, ByteArray(0))
        )
    }

    @Test
    fun scanResultsBecomeJsonThatReadsBack() {
        val link = MloLink().apply {
            linkId = 2; band = 2; channel = 36; rssi = -50; state = 3
            apMacAddress = MacAddress.fromString("aa:bb:cc:dd:ee:02")
        }
        val first = scanResult("Cafe").apply {
            apMloLinkId = 2
            apMldMacAddress = MacAddress.fromString("aa:bb:cc:dd:ee:03")
            affiliatedMloLinks = listOf(link)
        }
        // The boot time in wall-clock millis is read before and after the conversion, because the
        // clock can move between the reads.
        val before = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val json = ScanResultJsonConverter.scanResultsToJson(listOf(first, scanResult("Other")))
        val after = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        val back = JSONArray(json.toString())
        assertEquals(2, back.length())
        val o = back.getJSONObject(0)
        assertEquals("Cafe", o.getString("ssid"))
        assertEquals("Other", back.getJSONObject(1).getString("ssid"))
        assertEquals("aa:bb:cc:dd:ee:01", o.getString("bssid"))
        assertEquals("[WPA2-PSK-CCMP][ESS]", o.getString("capabilities"))
        assertEquals(-61, o.getInt("rssi"))
        assertEquals(5180, o.getInt("frequency"))
        // The expected value is boot time plus 90,000 ms; with boot times of B1 before and B2
        // after, the output must lie between 90,000 + B1 and 90,000 + B2.
        assertTrue(o.getLong("timestamp") in (90_000 + before)..(90_000 + after))
        // Fields the result does not set must appear as JSON null rather than be left out.
        assertTrue(o.isNull("carrier_ap"))
        assertTrue(o.isNull("carrier_ap_eap_type"))
        assertFalse(o.getBoolean("is_passport_network"))
        assertEquals(2, o.getInt("ap_mlo_link_id"))
        assertEquals("aa:bb:cc:dd:ee:03", o.getString("ap_mld_mac_address"))
        val l = o.getJSONArray("affiliated_mlo_links").getJSONObject(0)
        assertEquals("aa:bb:cc:dd:ee:02", l.getString("ap_mac_address"))
        // Reads the five integer link fields in this order, matching band 2, channel 36, linkId 2,
        // rssi -50 and state 3.
        assertEquals(listOf(2, 36, 2, -50, 3), listOf("band", "channel", "link_id", "rssi", "state").map(l::getInt))
        // The station MAC was never set on the link, so it comes out as null.
        assertTrue(l.isNull("sta_mac_address"))
        // The element with no bytes is left out.
        val elements = o.getJSONArray("information_elements")
        assertEquals(1, elements.length())
        val e = elements.getJSONObject(0)
        assertEquals(221, e.getInt("id"))
        assertEquals(0, e.getInt("id_ext"))
        // The converter's string must equal the NO_WRAP encoding, so it carries no line breaks.
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), e.getString("bytes"))
    }

    @Test
    fun ssidFallsBackToUnquotedWifiSsidAndReadsElementsAgain() {
        // With SSID null the name comes from wifiSsid, whose text form is quoted; the test expects
        // it without the quotes.
        val result = scanResult(null, WifiSsid.fromUtf8Text("Home"))
        val first = ScanResultJsonConverter.scanResultsToJson(listOf(result)).getJSONObject(0)
        assertEquals("Home", first.getString("ssid"))
        // A second conversion of the same result must give equal elements, so reading them does
        // not change the result.
        val second = ScanResultJsonConverter.scanResultsToJson(listOf(result)).getJSONObject(0)
        assertEquals(first.getJSONArray("information_elements").toString(),
            second.getJSONArray("information_elements").toString())

        // With neither SSID nor wifiSsid, ssid is written as JSON null.
        val none = ScanResultJsonConverter.scanResultsToJson(listOf(scanResult(null))).getJSONObject(0)
        assertEquals(JSONObject.NULL, none.get("ssid"))
    }
}
