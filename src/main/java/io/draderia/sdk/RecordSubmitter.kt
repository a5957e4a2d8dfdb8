/*
 * Uploads stored records to the API in pages of 500, deleting rows once handled, and prunes rows
 * older than a retention window of 1 to 5 days. submitPending drives the paging, submitBatch drops
 * null records and uploads the rest, and classifyError maps a failure to Retry or Success.
 */
package io.draderia.sdk

import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

internal class RecordSubmitter(context: Context) {

    /**
     * The DAO is opened on first use, so constructing the submitter does no database work.
     */
    private val dao by lazy { DatabaseProvider.getDatabase(context).entryDao() }

    private val retentionDays: Long
        get() {
            val days = configuredDays
            // Clamps the configured value to 1..5 days; a pruneAfter of 10 gives 5, and 0 gives 1.
            return days.coerceIn(1L, 5L)
        }

    private val configuredDays: Long
        get() {
            // With no current config or no pruneAfter set, retention falls back to 1 day.
            val config = ConfigRegistry.currentConfig ?: return 1L
            return config.pruneAfter?.toLong() ?: 1L
        }

    /**
     * The pruneExpired cutoff; with 3 retention days it is TrueTimeClock now minus 259200000 ms.
     */
    private val cutoffMillis: Long
        get() = TrueTimeClock.nowMillis() - TimeUnit.DAYS.toMillis(retentionDays)

    /**
     * Pages through rows by id, 500 at a time, until a page comes back empty. A failure stops the
     * loop and is mapped to a result; a cancellation is passed on.
     */
    suspend fun submitPending(): SyncResult {
        var lastSeenId = 0L
        var batchIndex = 0

        while (true) {
            val batch = dao.loadEntriesAfter(lastSeenId, 500)
            if (batch.isEmpty()) return SyncResult.Success

            // The next query starts after this page's last id, so each page follows on from the
            // previous one.
            lastSeenId = batch.last().id
            batchIndex++

            runCatching { submitBatch(batch, batchIndex) }
                .onFailure { return classifyError(it) }
        }
    }

    private suspend fun submitBatch(batch: List<DataEntryEntity>, batchIndex: Int) {
        // Rows with a null record cannot be uploaded, so they are deleted before the upload.
        val corruptIds = batch.filter { it.record == null }.map { it.id }
        if (corruptIds.isNotEmpty()) {
            dao.deleteByIds(corruptIds)
            DraderiaLog.d("RecordSubmitter: removed ${corruptIds.size} corrupt records")
        }

        val validPairs = batch.mapNotNull { entry -> entry.record?.let { entry.id to it } }
        // A page holding only corrupt rows needs no request, and submitPending moves on to the
        // next page.
        if (validPairs.isEmpty()) return

        DraderiaLog.d { "RecordSubmitter: submitting batch $batchIndex (${validPairs.size} records)" }

        val ids = validPairs.map { it.first }
        val records = validPairs.map { it.second }

        // Cancellation, IO errors, 429 and 5xx are rethrown and the rows stay for a retry. Any
        // other failure deletes this batch.
        val response = runCatching {
            ApiProvider.getApi().uploadRecords(SubmitRequest(records))
        }.getOrElse { error ->
            when {
                error is CancellationException -> throw error
                error is IOException -> throw error
                error is HttpException && error.code() == 429 -> throw error
                error is HttpException && error.code() in 500..599 -> throw error
                else -> {
                    DraderiaLog.e("RecordSubmitter: discarding ${ids.size} records due to error", error)
                    dao.deleteByIds(ids)
                    return
                }
            }
        }

        // Rows are deleted as soon as a response arrives, even when the server reports an error,
        // so those records are not retried.
        dao.deleteByIds(ids)
        if (!response.isSuccessful) {
            DraderiaLog.w("RecordSubmitter: server returned error: ${response.error?.message}")
            return
        }
        DraderiaLog.d("RecordSubmitter: batch $batchIndex submitted (${validPairs.size} records)")
    }

    /**
     * Returns how many rows deleteOlderThan removed for cutoffMillis, and logs only when that
     * count is above zero.
     */
    suspend fun pruneExpired(): Int = dao.deleteOlderThan(cutoffMillis).also { deleted ->
        if (deleted > 0) DraderiaLog.d("RecordSubmitter: pruned $deleted expired records")
    }

    /**
     * A cancellation is rethrown. Only IO errors, 429 and 5xx give Retry. Every other error still
     * returns Success.
     */
    private fun classifyError(error: Throwable): SyncResult = when {
        error is CancellationException -> throw error
        error is IOException ->
            SyncResult.Retry.also { DraderiaLog.w("RecordSubmitter: submission failed, will retry", error) }
        // A 404, for example, fails this test and reaches the else branch, ending the sync loop
        // with Success.
        error is HttpException && (error.code() == 429 || error.code() in 500..599) ->
            SyncResult.Retry.also { DraderiaLog.w("RecordSubmitter: submission failed, will retry", error) }
        else ->
            SyncResult.Success.also { DraderiaLog.e("RecordSubmitter: unexpected error", error) }
    }
}
