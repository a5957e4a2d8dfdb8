package sdk.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Result of a collector's collect(). */
enum class CollectionState {
    NOT_STARTED,
    STARTED,
    MISSING_PERMISSIONS
}

/** Base of every collector: collect() starts it, onStop() stops it, reset() does both. */
abstract class Collector {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var collectionState: CollectionState = CollectionState.NOT_STARTED

    abstract suspend fun collect(): CollectionState

    abstract suspend fun onStop()

    open suspend fun reset() {
        onStop()
        collect()
    }
}
