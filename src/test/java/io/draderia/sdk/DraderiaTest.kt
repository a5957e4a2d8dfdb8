/*
 * Checks the SDK's entry points on Draderia: initializing, starting and stopping, the config that
 * decides whether periodic presence work is enqueued, and clearing stored data. State moves
 * through ConfigRegistry, the "io.draderia.sdk" preferences and the unique work
 * "io.draderia.sdk.presence". Each test starts from DraderiaTestSupport.setUp without a preloaded
 * config.
 */
package io.draderia.sdk

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraderiaTest {
    private lateinit var context: android.content.Context

    @Before
    fun setUp() {
        // With preload = false no config is held, so a start must get one from GeoIP unless one is
        // stored.
        context = DraderiaTestSupport.setUp(preload = false)
    }

    private fun presenceWork(): WorkInfo? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("io.draderia.sdk.presence").get().firstOrNull()

    /**
     * Polls for up to five seconds until the presence work appears, which happens once a fetched
     * config is applied, then requires that a config is held.
     */
    private fun awaitConfig() {
        val end = System.currentTimeMillis() + 5000
        while (presenceWork() == null && System.currentTimeMillis() < end) Thread.sleep(10)
        assertNotNull("config from GeoIP", ConfigRegistry.currentConfig)
    }

    @Test
    fun initializeTwiceThenStartSchedulesAndStopCancels() {
        val results = mutableListOf<Boolean>()
        // Both calls report true, so a second initialize is accepted, not refused.
        Draderia.initialize(context) { results += it }
        Draderia.initialize(context) { results += it }
        assertEquals(listOf(true, true), results)
        // The install id is made on first use and kept; nothing is asked before the start.
        assertNotNull(context.getSharedPreferences("io.draderia.sdk", 0).getString("uuid", null))
        assertEquals(0, DraderiaTestSupport.geoip.requestCount())

        Draderia.start()
        assertTrue(Draderia.isStarted())
        awaitConfig()
        val work = presenceWork()!!
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // 30 minutes comes from the interval of 30 in PRESENCE_CONFIG, which GeoIP serves.
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)

        Draderia.stop()
        // Stop cancels the unique work rather than removing it, so its WorkInfo is still found.
        assertEquals(WorkInfo.State.CANCELLED, presenceWork()!!.state)
    }

    @Test
    fun aFreshStoredConfigServesWithoutAFetch() {
        // A stored snapshot with presence on but no interval is used at start without any GeoIP
        // request.
        context.getSharedPreferences("io.draderia.sdk", 0).edit()
            .putJson("config", ConfigSnapshot(Config(presence = PresenceConfig(enabled = true))), ConfigSnapshot::class.java).commit()
        Draderia.initialize(context) {}
        Draderia.start()
        // With no interval in the config, the work repeats every 60 minutes.
        assertEquals(60 * 60_000L, presenceWork()!!.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(0, DraderiaTestSupport.geoip.requestCount())
    }

    @Test
    fun configChangesAfterStartScheduleAndCancel() {
        // config = null means GeoIP serves no config and none is preloaded.
        DraderiaTestSupport.setUp(config = null)
        Draderia.start()
        // No config yet: presence is off.
        assertEquals(null, presenceWork())
        // An update after start enqueues the work at once, at the 60-minute default.
        ConfigRegistry.update(Config(presence = PresenceConfig(enabled = true)))
        assertEquals(60 * 60_000L, presenceWork()!!.periodicityInfo!!.repeatIntervalMillis)
        // A later update that turns presence off cancels the same unique work.
        ConfigRegistry.update(Config(presence = PresenceConfig(enabled = false)))
        assertEquals(WorkInfo.State.CANCELLED, presenceWork()!!.state)
    }

    @Test
    fun clearDataEmptiesTheStoreAndDropsTheInstallId() = runBlocking {
        val prefs = context.getSharedPreferences("io.draderia.sdk", 0)
        // A known install id lets the test see it removed.
        prefs.edit().putString("uuid", "old-id").apply()
        val record = DataRecordBuilder.buildRecord(context)
        assertTrue(RecordManager.storeRecord(context, record))
        assertEquals(1, DraderiaTestSupport.dao().count())

        Draderia.clearData()
        assertEquals(0, DraderiaTestSupport.dao().count())
        assertEquals(null, prefs.getString("uuid", null))
        // Runs whatever clearData posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
