/*
 * Checks RecordSubmitter, which sends the stored rows to the API server and deletes what was sent,
 * along with its pruning of old rows. Each test starts from DraderiaTestSupport.setUp and one
 * built record. Copies of that record fill the store before submitPending or pruneExpired is
 * called.
 */
package io.draderia.sdk

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordSubmitterTest {
    private lateinit var context: android.content.Context
    private lateinit var record: DataRecord

    @Before
    fun setUp() {
        context = DraderiaTestSupport.setUp()
        record = runBlocking { DataRecordBuilder.buildRecord(context) }
    }

    /**
     * Inserts count copies of the record, changing only the timestamp, each as its own row.
     */
    private fun store(count: Int, date: Date = record.timestamp) = runBlocking {
        repeat(count) { DraderiaTestSupport.dao().insert(DataEntryEntity(record.copy(timestamp = date))) }
    }

    private fun submit() = runBlocking { RecordSubmitter(context).submitPending() }

    private fun count() = runBlocking { DraderiaTestSupport.dao().count() }

    @Test
    fun submitsInBatchesOf500AndDeletesWhatWasSent() {
        // 501 rows split into one batch of 500 and one of 1.
        store(501)
        assertEquals(SyncResult.Success, submit())
        assertEquals(listOf(500, 1), DraderiaTestSupport.uploaded().map { it.size() })
        assertEquals(0, count())
        // The API got the record as built, encrypted on the way.
        val sent = DraderiaTestSupport.api.requests().first()
        assertEquals("1", sent.headers["x-encrypted"])
        assertEquals(record.installId, DraderiaTestSupport.uploaded().first()[0].asJsonObject.get("installId").asString)
    }

    @Test
    fun failedUploadsKeepRowsForRetryUnlessTheRequestWasRefused() {
        store(2)
        // 429 and 500 both give Retry and leave both rows stored.
        for (status in listOf(429, 500)) {
            DraderiaTestSupport.api.failNext(status)
            assertEquals(SyncResult.Retry, submit())
            assertEquals(2, count())
        }
        // A 400 counts as Success and deletes the rows, so a refused request is never retried.
        DraderiaTestSupport.api.failNext(400)
        assertEquals(SyncResult.Success, submit())
        assertEquals(0, count())
    }

    @Test
    fun withoutServerKeyRowsWait() {
        store(1)
        // With no server key nothing is sent and the row waits for a later run.
        DraderiaSettings.serverPublicKey = null
        assertEquals(SyncResult.Retry, submit())
        assertEquals(1, count())
        assertEquals(0, DraderiaTestSupport.api.requests().size)
    }

    @Test
    fun pruneDeletesRowsOlderThanTheConfiguredDays() {
        // Ages are measured from TrueTimeClock's now: the 3-day row is past pruneAfter of 2 and is
        // deleted, the 1-day row stays.
        val now = TrueTimeClock.nowMillis()
        store(1, Date(now - TimeUnit.DAYS.toMillis(3)))
        store(1, Date(now - TimeUnit.DAYS.toMillis(1)))
        // pruneAfter is 2 days in the test config.
        assertEquals(1, runBlocking { RecordSubmitter(context).pruneExpired() })
        assertEquals(1, count())
    }
}
