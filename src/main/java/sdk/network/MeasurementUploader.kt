/*
 * Drains the measurement table to the backend in batches. It first prunes rows older than the
 * configured retention period, then repeatedly reads up to 200 pending rows, joins their data with
 * newlines, encrypts the text against the EC public key and uploads it. Rows are deleted by ID
 * only after their batch uploads, so a failure leaves them for a later call. The loop stops at the
 * first failure and returns false, or returns true once a read comes back empty.
 */
package sdk.network

import java.nio.charset.StandardCharsets
import sdk.network.data.local.db.Measurement
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.security.PayloadEncryptor

/**
 * Uploads crowd sensor measurements
 */
internal class MeasurementUploader(
    private val dbHelper: CrowdDatabaseHelper,
    private val hiveApi: HiveApi
) : NetworkMonitorCallback{

    suspend fun uploadAll(): Boolean {
        var allSuccessful = true
        // No upload is tried without a usable key, and every row stays stored.
        if (HIVE_EC_PUBLIC_KEY.isBlank() || HIVE_EC_PUBLIC_KEY == "PLACEHOLDER_HIVE_EC_PUBLIC_KEY_BASE64_PEM") {
            return false
        }

        RemoteConfig.config?.maxDataRetentionPeriodDays?.let { retentionDays ->
            if (retentionDays > 0) {
                // For 7 days the cutoff is now minus 604,800,000 ms, compared against each row's
                // insert time.
                val cutoffTime =
                    System.currentTimeMillis() - (retentionDays * 86400 * 1000L)
                dbHelper.deleteMeasurementsBefore(cutoffTime)
            }
        }

        // Batch processing: upload one batch at a time until no rows remain
        var uploadedBatches = 0
        var morePending = true

        while (morePending) {
            val pendingMeasurements = try {
                dbHelper.getPendingMeasurements()
            } catch (e: Exception) {
                allSuccessful = false
                break
            }

            // Only an empty read ends the loop normally.
            if (pendingMeasurements.isEmpty()) {
                morePending = false
                break
            }

            // Build the payload
            val payload = joinPayload(pendingMeasurements)
            val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)

            // Collect the IDs to delete after a successful upload
            val idsToDelete = pendingMeasurements.mapNotNull { it.id }

            // Build the encrypted payload
            val encryptedPayload = try {
                PayloadEncryptor.preparePayload(
                    String(payloadBytes, StandardCharsets.UTF_8),
                    HIVE_EC_PUBLIC_KEY
                )
            } catch (e: Exception) {
                allSuccessful = false
                break
            }

            // Upload the chunk
            val uploadChunkResult = hiveApi.uploadEncryptedChunk(encryptedPayload)
            // On failure the batch stays stored and the loop ends, so the same rows are sent first
            // on the next call.
            uploadChunkResult.exceptionOrNull()?.let {
                allSuccessful = false
                morePending = false
            }
            if (!morePending) break

            try {
                dbHelper.deleteMeasurementsByIds(idsToDelete)
                uploadedBatches++
            } catch (e: Exception) {
                allSuccessful = false
                morePending = false
            }
        }

        return allSuccessful
    }

    companion object {
        private const val SEPARATOR = "\n"
        /** The backend's upload key (Base64 X.509, EC P-256); tests set the key of a local server. */
        @Volatile
        internal var HIVE_EC_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESnIXuKvqripJSgRV7367FHQiGppvZLMvKqL16wldyUdfrO2NaX4D6R1tlaF9HOxjwG9uTvy/JO43msjZIYIV7Q=="

        /**
         * Rows holding {a} and {b} become "{a}\n{b}", and a row whose decryption failed adds an
         * empty line.
         */
        private fun joinPayload(list: ArrayList<Measurement>): String {
            val dataList = list.map { it.data }
            return dataList.joinToString(SEPARATOR)
        }
    }
}
