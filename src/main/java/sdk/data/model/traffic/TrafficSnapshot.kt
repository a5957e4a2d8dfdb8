/*
 * Holds six byte counts, Rx and Tx, in total and for mobile and Wi-Fi.
 */
package sdk.data.model.traffic

data class TrafficSnapshot(
    val totalRxBytes: Long,
    val totalTxBytes: Long,
    val mobileRxBytes: Long,
    val mobileTxBytes: Long,
    val wifiRxBytes: Long,
    val wifiTxBytes: Long
)
