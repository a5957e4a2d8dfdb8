/*
 * Server-free checks of the SDK's storage and helpers: the encrypted measurement and stats tables,
 * ConfigPrefs persistence across a reopened database, country lookup from bundled border polygons,
 * JSON conversion and IP masking. sample builds one coverage sample at a chosen time. Stored rows
 * can then be compared with JsonConverter's output for an identical sample.
 */
package sdk.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.data.CoverageSample
import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.stats.TestExecutionRecord
import sdk.data.model.stats.TestExecutionResult
import sdk.network.CrowdTestSupport.NOW
import sdk.network.CrowdTestSupport.trueTime
import sdk.network.data.remote.model.PrivacyConfig
import sdk.network.data.remote.model.RemoteConfigurationDto

@RunWith(RobolectricTestRunner::class)
class CrowdStoreTest {
    /**
     * The instance id "id-1" is the marker that must be absent from the raw stored column.
     */
    private fun sample(t: Long = NOW) = CoverageSample(
        time = trueTime(t), instanceId = "id-1", standbyBucket = StandbyBucket.ACTIVE,
        grantedPermissions = listOf("android.permission.INTERNET"), appPackageName = "com.drasario",
        isScreenInteractive = true, connectivityType = ConnectivityType.WIFI,
        locationSnapshot = LocationSnapshot(trueTime(t), "gps", 59.33, 18.06, 20.0, 1.5f, 4f, 300, false, "SE", null),
    )

    @Test
    fun measurementIsStoredEncryptedReadBackDeletedAndCountedInStats() {
        val db = CrowdDatabaseHelper.getInstance(CrowdTestSupport.freshContext())
        val id = db.insertMeasurement(MeasurementType.COVERAGE, sample())
        assertTrue(id > 0)
        // An insert with this other timestamp must be refused with -1, while an accepted insert
        // returns a positive row id.
        assertEquals(-1L, db.insertMeasurement(MeasurementType.COVERAGE, sample(1_767_225_600_000L)))

        // Reads the column directly, without decryption. The absence of "id-1" shows the stored
        // value is encrypted.
        val raw = db.readableDatabase.rawQuery("SELECT measurement_value FROM measurement", null)
            .use { it.moveToFirst(); it.getString(0) }
        assertFalse(raw.contains("id-1"))
        val pending = db.getPendingMeasurements().single()
        assertEquals(MeasurementType.COVERAGE, pending.type)
        // The decrypted row must equal the converter's JSON for an identical sample.
        assertEquals(JsonConverter.toJsonString(sample()), pending.data)

        db.deleteMeasurementsByIds(listOf(id))
        assertTrue(db.getPendingMeasurements().isEmpty())

        // stats of earlier UTC days are read, today's are not
        db.insertStatsRecord(TestExecutionRecord(NOW - 86_400_000L, MeasurementType.SPEED_TEST, TestExecutionResult.SUCCESS))
        db.insertStatsRecord(TestExecutionRecord(NOW, MeasurementType.SPEED_TEST, TestExecutionResult.SKIPPED_QUOTA))
        assertEquals(listOf(TestExecutionResult.SUCCESS), db.getStatsBefore(trueTime()).map { it.result })
        db.deleteStatsBefore(trueTime())
        assertTrue(db.getStatsBefore(trueTime(NOW + 86_400_000L)).map { it.result } == listOf(TestExecutionResult.SKIPPED_QUOTA))
    }

    @Test
    fun preferencesAreWrittenAndReadBackThroughConfigPrefs() {
        val prefs = ConfigPrefs(CrowdTestSupport.freshContext())
        // Unset values read as -1 for lastRunTime and Long.MIN_VALUE for the cached offset.
        assertEquals(-1L, prefs.lastRunTime)
        assertEquals(Long.MIN_VALUE, prefs.cachedInternetTimeOffset)
        prefs.lastRunTime = NOW
        prefs.cachedInternetTimeOffset = -42L
        prefs.remoteConfig = RemoteConfigurationDto(configVersion = 7, privacyConfig = PrivacyConfig(24, 48))
        // Writes the raw key that bgSpeedTestCountWifi reads back below.
        PreferenceUtils.put(prefs.prefs, "bg_speed_test_count_wifi", 3)
        prefs.markRegistered()

        // Closing and dropping the database singleton makes the second ConfigPrefs read from disk
        // rather than from an open handle.
        CrowdTestSupport.closeDatabase()
        val again = ConfigPrefs(org.robolectric.RuntimeEnvironment.getApplication())
        assertEquals(NOW, again.lastRunTime)
        assertEquals(-42L, again.cachedInternetTimeOffset)
        assertEquals(RemoteConfigurationDto(configVersion = 7, privacyConfig = PrivacyConfig(24, 48)), again.remoteConfig)
        assertEquals(3, again.bgSpeedTestCountWifi)
        assertTrue(PreferenceUtils.getBoolean(again.prefs, "is_registered"))
        // a value that does not decrypt reads as the default
        again.prefs.writableDatabase.execSQL("UPDATE preferences SET value = 'garbage' WHERE key = 'last_run_time'")
        assertEquals(-1L, again.lastRunTime)
        prefs.remoteConfig = null
        // Writing null through one ConfigPrefs must read back as null through the other, since
        // both use the same table.
        assertNull(again.remoteConfig)
    }

    @Test
    fun locationIsTaggedWithItsCountryByTheBundledBorders() {
        val borders = CountryBorders(CrowdTestSupport.freshContext())
        assertTrue(borders.loaded.get())
        // A feature matches when the point falls inside its bounds, with indices 0 and 2 compared
        // to longitude and 1 and 3 to latitude. The point must also lie inside the outer ring
        // it[0] of one of the feature's polygons.
        fun countryAt(lat: Double, lon: Double) = borders.borders!!.features.firstOrNull { f ->
            val polygons = when (val g = f.geometry) {
                is PolygonGeometry -> listOf(g.coordinates)
                is MultiPolygonGeometry -> g.coordinates
                else -> emptyList()
            }
            lon in f.bounds[0]..f.bounds[2] && lat in f.bounds[1]..f.bounds[3] &&
                polygons.any { CountryBorders.containsPoint(lat, lon, it[0]) }
        }?.properties?.iso_a2_eh
        assertEquals("FR", countryAt(48.85, 2.35))
        assertEquals("SE", countryAt(59.33, 18.06))
        // A point in the open Atlantic falls in no border and gives null.
        assertNull(countryAt(35.0, -40.0))
    }

    @Test
    fun jsonConverterWritesSamplesAndReadsModels() {
        val json = JSONObject(JsonConverter.toJsonString(sample()))
        assertEquals("COVERAGE", json.getString("type"))
        // panelId does not come from the sample, so the converter adds it itself.
        assertEquals("timber", json.getString("panelId"))
        assertEquals(59.33, json.getJSONObject("locationSnapshot").getDouble("lat"), 0.0)
        assertEquals("TRUSTED", json.getJSONObject("time").getString("trusted"))
        assertFalse(json.has("mobileSnapshot")) // nulls are left out
        val dto = JsonConverter.fromJson("""{"configVersion":3,"privacyConfig":{"ipv4MaskBits":16},
            "multiLatencyTestConfig":{"targetHosts":["a.example","b.example"]},"speedTestConfig":{"downloadUrl":"http://x/down"}}""",
            RemoteConfigurationDto::class.java)
        assertEquals(3L, dto.configVersion)
        // Fields missing from the JSON take their defaults: the IPv6 mask of 128 bits here, and a
        // buffer size of 65_536 below.
        assertEquals(PrivacyConfig(16, 128), dto.privacyConfig)
        assertEquals(listOf("a.example", "b.example"), dto.multiLatencyTestConfig.targetHosts)
        assertEquals("http://x/down" to 65_536, dto.speedTestConfig.downloadUrl to dto.speedTestConfig.bufferSize)
    }

    @Test
    fun ipMaskingHidesTheHostPart() {
        val privacy = PrivacyConfig(ipv4MaskBits = 20, ipv6MaskBits = 48)
        // Worked example: a 20-bit mask keeps the first two octets and the top 4 bits of 113
        // (01110001), which gives 01110000 = 112 and a zero last octet. The IPv6 48-bit mask keeps
        // 2001:db8:abcd, zeroes the rest and prints it uncompressed.
        assertEquals("203.0.112.0", IpMasker.maskIpAddress(NetworkInfo("203.0.113.77"), privacy).ipAddress)
        assertEquals("2001:db8:abcd:0:0:0:0:0", IpMasker.maskIpAddress(NetworkInfo("2001:db8:abcd:12::7"), privacy).ipAddress)
        // the defaults keep the whole address
        assertEquals("203.0.113.77", IpMasker.maskIpAddress(NetworkInfo("203.0.113.77"), PrivacyConfig()).ipAddress)
    }
}
