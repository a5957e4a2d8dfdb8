package com.pelmelix.m2sdk.data_collection.datausage

import kotlin.math.max

/**
 * Summary of data usage from a range between 2 points
 *
 **/
abstract class UsageRange(
    val recordId: Int,
    val start: UsageSnapshot,
    val end: UsageSnapshot,
) {

    /**
     * Totals are end minus start, so they go negative if a counter went backwards (for example
     * after a reset). isValid rejects such a range.
     */
    fun totalRx() = end.rx - start.rx
    fun totalTx() = end.tx - start.tx

    fun describe(): String {
        // Any subclass other than WifiUsageRange is described and capped as mobile.
        val isWifi = this is WifiUsageRange
        val typeName = if (isWifi) "WiFi" else "Mobile"
        val duration = end.timestamp - start.timestamp
        val rx = totalRx()
        val tx = totalTx()
        val durationSeconds = max(duration / 1000, 1L)


        // Same cap as isValid: 100,000,000 bytes per second on WiFi and 25,000,000 on mobile. A
        // 2,500 ms WiFi range allows 2 × 100,000,000 = 200,000,000 bytes, because integer division
        // drops the half second.
        val maxBytes = durationSeconds * if (isWifi) 100_000_000L else 25_000_000L
        return "Range: type=$typeName start=[id=${start.recordId}, ts=${start.timestamp}, rx=${start.rx}, tx=${start.tx}] end=[id=${end.recordId}, ts=${end.timestamp}, rx=${end.rx}, tx=${end.tx}] range=[rx=$rx, tx=$tx, duration=${duration}ms] maxBytes=$maxBytes\n"+
                "Readable:\n" +
                "start=[id=${start.recordId}, rx=${start.rx/1000L}kb, tx=${start.tx/1000L}kb] end=[id=${end.recordId}, rx=${end.rx/1000L}kb, tx=${end.tx/1000L}kb] range=[rx=${rx / 1000L}kb, tx=${tx/1000L}kb, duration=${duration/1000.toDouble()}s] max=${
                    (if(isWifi) 100_000_000L else 25_000_000L)*
                            max(duration / 1000L, 1L)/1000L
                }kb"
    }

    /**
     * Checks if range values are all positive. ends are not before begins, and diff is not
     * more than possible
     */
    fun isValid(): Boolean {

        // estimate of how much the network type could transfer in the elapsed time
        val maxBytes = (if(this is WifiUsageRange) 100_000_000L else 25_000_000L) *
                max((end.timestamp - start.timestamp)/1000,1L)         // ranges shorter than a second count as 1 second
        if(recordId < 0 ||           // record id is valid
            end.timestamp < start.timestamp ||      // ends are after begins
            totalRx() < 0L ||   // all the diffs are positive
            totalTx() < 0L ||
            totalRx() > maxBytes ||         // more usage than possible means the counter might have reset
            totalTx() > maxBytes
        )
        {
            return false
        }
        return true
    }

    override fun toString(): String {
        return "${this::class.simpleName}(id=${recordId}, startTime=${start.timestamp}, endTime=${end.timestamp}, totalRx=${totalRx()}, totalTx=${totalTx()})"
    }

}
