package io.draderia.sdk

/**
 * Series entries are nullable, so individual samples may be absent.
 */
data class ThroughputResult(val bps: Long, val series: List<Long?>)
