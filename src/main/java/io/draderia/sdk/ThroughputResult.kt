package io.draderia.sdk

/**
 * The overall rate and the samples taken while measuring.
 */
data class ThroughputResult(val bps: Long, val series: List<SpeedSample>)
