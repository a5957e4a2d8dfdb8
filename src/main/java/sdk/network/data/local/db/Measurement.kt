package sdk.network.data.local.db

import sdk.data.enums.MeasurementType

/** One decrypted row of the upload queue. */
data class Measurement(
    val id: Long,
    val timestamp: Long,
    val type: MeasurementType,
    val data: String
)
