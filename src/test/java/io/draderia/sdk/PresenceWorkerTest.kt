/*
 * Runs PresenceWorker directly with TestListenableWorkerBuilder against the servers set up by
 * DraderiaTestSupport. One test follows a stored presence record through failed uploads, pruning
 * and a final batch upload. It checks the consent string, masked IP, ISP, country, cell data and
 * install id the record carries. Another shows that without trusted time the worker retries and
 * stores nothing, and the last runs the speed test off and on and checks what is uploaded.
 */
package io.draderia.sdk

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.preference.PreferenceManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import io.draderia.sdk.scheduling.workers.PresenceWorker
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder

@RunWith(RobolectricTestRunner::class)
class PresenceWorkerTest {

    /**
     * doWork runs inside runBlocking, so each run, upload included, finishes before the next
     * assertion.
     */
    private fun run(context: Context): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<PresenceWorker>(context).build().doWork() }

    @Test
    fun presenceRunStoresRecordKeepsItWhileUploadFailsThenUploadsIt() {
        val context = DraderiaTestSupport.setUp()
        // The record's consent.tcString must echo the string stored under this key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_TCString", "CPtc").apply()
        val telephony = DraderiaTestSupport.telephony(context)
        // The operator code and the one registered LTE cell supply the record's cellular fields.
        telephony.setNetworkOperator("26201")
        telephony.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(77).build()).build()))

        // A 503 makes the worker return retry, and the record stays stored for the next run.
        DraderiaTestSupport.api.failNext(503)
        assertEquals(ListenableWorker.Result.retry(), run(context))
        val record = DraderiaTestSupport.stored().single().record!!
        assertEquals(TestType.PRESENCE, record.type)
        assertEquals(context.packageName, record.appId)
        assertEquals("DE", record.country)
        assertEquals("CPtc", record.consent!!.tcString)
        // The address is masked to the configured /24.
        assertEquals("127.0.0.0", record.network.ip)
        assertEquals("Loopback Net", record.network.isp!!.org)
        assertEquals("262", record.cellular!!.mobileCountryCode)
        assertEquals(77L, record.cellular!!.cells!!.single().ci)
        assertNotNull(record.client.locationInfo)
        assertNull(record.speedtest)
        // The install id in the record is the one kept in the SDK preferences.
        assertEquals(context.getSharedPreferences("io.draderia.sdk", 0).getString("uuid", null), record.installId)

        // A row older than pruneAfter (2 days) goes at the next run, though the upload fails again.
        val old = Date(record.timestamp.time - TimeUnit.HOURS.toMillis(72))
        runBlocking { DraderiaTestSupport.dao().insert(DataEntryEntity(record.copy(timestamp = old))) }
        DraderiaTestSupport.api.failNext(503)
        assertEquals(ListenableWorker.Result.retry(), run(context))
        // Two rows remain, the first record and the one from this run; the 72-hour copy was
        // pruned.
        assertEquals(2, DraderiaTestSupport.stored().size)

        // The next run uploads all three records in one batch and empties the store.
        assertEquals(ListenableWorker.Result.success(), run(context))
        // The third run adds its own record, so the one batch holds all three.
        assertEquals(3, DraderiaTestSupport.uploaded().last().size())
        assertEquals(listOf<DataEntryEntity>(), DraderiaTestSupport.stored())
        assertTrue(DraderiaTestSupport.api.requests().last().headers["x-appid"] == context.packageName)
    }

    @Test
    fun noTrustedTimeMeansRetryAndNothingStored() {
        val context = DraderiaTestSupport.setUp()
        // Drops any cached time so the worker must ask SNTP again.
        clearTrueTime()
        // The SNTP list now holds only a loopback port with no SNTP server behind it, so no
        // trusted time can be had.
        DraderiaSettings.sntpServers = listOf("127.0.0.1:9")
        try {
            assertEquals(ListenableWorker.Result.retry(), run(context))
            assertEquals(0, runBlocking { DraderiaTestSupport.dao().count() })
        } finally {
            // Clearing again keeps this test's cached time state out of later tests.
            clearTrueTime()
        }
    }

    private fun clearTrueTime() =
        TrueTimeClock.javaClass.getDeclaredField("cachedResult").apply { isAccessible = true }.set(TrueTimeClock, null)

    @Test
    fun speedTestFillsSpeedtestOnlyWhenEnabled() {
        // Each pass calls setUp again, which clears the API server, so the first pass's uploads do
        // not show in the second.
        for (enabled in listOf(false, true)) {
            val context = DraderiaTestSupport.setUp(DraderiaTestSupport.speedtestConfig(enabled))
            val locations = shadowOf(context.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // A fresh GPS fix gives the speed-test record its location, checked as lat 52.5 below.
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.5
                longitude = 13.4
                time = System.currentTimeMillis()
            })

            assertEquals(ListenableWorker.Result.success(), run(context))
            // Every uploaded record from all requests, as JSON objects.
            val records = DraderiaTestSupport.uploaded().flatten().map { it.asJsonObject }
            val speedtests = records.filter { it.get("type").asString == "SPEEDTEST" }
            if (!enabled) {
                // With the test off, only the presence record is uploaded, and it has no speedtest
                // field.
                assertEquals(1, records.size)
                assertTrue(speedtests.isEmpty())
                assertNull(records.single().get("speedtest"))
            } else {
                // With it on, exactly one SPEEDTEST record is uploaded, with positive rates
                // measured against the node server.
                val result = speedtests.single().getAsJsonObject("speedtest")
                assertTrue(result.get("downloadBps").asLong > 0)
                assertTrue(result.get("uploadBps").asLong > 0)
                assertNotNull(result.get("latencyMs"))
                assertEquals(52.5, speedtests.single().getAsJsonObject("location").get("lat").asDouble, 0.0)
            }
        }
    }
}
