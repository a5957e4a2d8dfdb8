package sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.data.model.network.NetworkInfo
import sdk.network.data.remote.network.HiveApi

/** The ISP and public address of the current network, from the backend. */
object NetworkInfoFetcher {
    suspend fun fetchNetworkInfo(onError: (Throwable) -> Unit): NetworkInfo? = withContext(Dispatchers.IO) {
        HiveApi.getNetworkInfo().getOrElse { e ->
            onError(e)
            null
        }
    }
}
