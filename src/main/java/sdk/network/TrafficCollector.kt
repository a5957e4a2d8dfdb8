package sdk.network

import android.content.Context
import android.net.TrafficStats
import sdk.data.model.traffic.TrafficSnapshot

/** Byte counters since boot; Wi-Fi is what is not mobile. */
object TrafficCollector : Collector() {
    fun init(context: Context): TrafficCollector = this

    val trafficSnapshot: TrafficSnapshot
        get() {
            val rx = TrafficStats.getTotalRxBytes()
            val tx = TrafficStats.getTotalTxBytes()
            val mobileRx = TrafficStats.getMobileRxBytes()
            val mobileTx = TrafficStats.getMobileTxBytes()
            return TrafficSnapshot(rx, tx, mobileRx, mobileTx, rx - mobileRx, tx - mobileTx)
        }

    override suspend fun collect(): CollectionState {
        collectionState = CollectionState.STARTED
        return collectionState
    }

    override suspend fun onStop() {
        collectionState = CollectionState.NOT_STARTED
    }
}
