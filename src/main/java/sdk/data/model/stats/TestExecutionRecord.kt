/*
 * Records one test run's timestamp, measurement type and result, defaulting to zero and UNKNOWN.
 */
package sdk.data.model.stats

import sdk.data.enums.MeasurementType

data class TestExecutionRecord(
    val timestampMillis: Long = 0L,
    val testType: MeasurementType = MeasurementType.UNKNOWN,
    val result: TestExecutionResult = TestExecutionResult.UNKNOWN
)
