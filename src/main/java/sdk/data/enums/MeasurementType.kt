/*
 * Lists the measurement kinds a sample's type can take, including UNKNOWN.
 */
package sdk.data.enums

enum class MeasurementType {
    REGISTRATION,
    SPEED_TEST,
    MULTI_LATENCY_TEST,
    VOICE_CALL,
    COVERAGE,
    COLLECTION_STATS,
    UNKNOWN
}
