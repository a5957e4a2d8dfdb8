package sdk.network.data.manager

import sdk.data.enums.MeasurementType

/**
 * Represents a record of a test execution, including its type and result.
 */
data class TestExecutionRecord(
    val timestampMillis: Long = 0L,
    val testType: MeasurementType = MeasurementType.UNKNOWN,
    val result: TestExecutionResult?,
)
