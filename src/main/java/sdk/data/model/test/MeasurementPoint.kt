/*
 * One sampled point: throughput and active thread count at a millisecond time offset.
 */
package sdk.data.model.test

data class MeasurementPoint(
    val timeOffsetMs: Long,
    val throughputBps: Long,
    val activeThreads: Int
)
