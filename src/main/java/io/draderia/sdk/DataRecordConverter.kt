/*
 * Turns records into encrypted JSON strings and back: Gson serializes, CryptoUtils encrypts, and
 * decoding reverses both steps.
 */
package io.draderia.sdk

internal class DataRecordConverter {

    fun encodeRecord(record: DataRecord?): String = encryptRecord(record)

    /**
     * A null input, or any failure while decrypting or parsing, gives null after logging, so
     * callers can skip bad entries.
     */
    fun decryptRecord(encrypted: String?): DataRecord? {
        if (encrypted == null) return null
        return runCatching { encrypted.decryptJson() }
            .onFailure { error ->
                DraderiaLog.e("DataRecordConverter: failed to decrypt record, skipping", error)
            }
            .getOrNull()
    }

    private fun encryptRecord(record: DataRecord?): String =
        CryptoUtils.encrypt(GsonProvider.gson.toJson(record))

    private fun String.decryptJson(): DataRecord? =
        GsonProvider.gson.fromJson(CryptoUtils.decrypt(this), DataRecord::class.java)
}
