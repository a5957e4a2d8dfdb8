package sdk.network.data.manager

import sdk.data.enums.MeasurementType
import sdk.data.model.stats.TestExecutionResult

/**
 * Represents a record of a test execution, including its type and result.
 */
data class TestExecutionRecord(
    val timestampMillis: Long = 0L,
    val testType: MeasurementType = MeasurementType.UNKNOWN,
    val result: TestExecutionResult?,
)
