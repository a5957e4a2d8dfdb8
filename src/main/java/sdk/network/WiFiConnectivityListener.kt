/*
 * Keeps WiFiCollector's router state in step with connectivity. Joining a new BSSID cancels any
 * running router lookup and starts a new one after one second. Leaving Wi-Fi clears the stored
 * BSSID, the router info and the lookup.
 */
package sdk.network

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.network.repository.collectors.connectivity.ConnectivityListener
import sdk.network.repository.collectors.wifi.WiFiCollector

class WiFiConnectivityListener : ConnectivityListener {

  override fun onConnectivityChanged(info: ConnectivityInfo) {
    val bssid = info.wifiInfo?.bssid

    // A Wi-Fi event with a null BSSID matches neither branch, so the state is left unchanged.
    if (info.type == ConnectivityType.WIFI && bssid != null) {
      if (bssid != WiFiCollector.lastBssid) {
        WiFiCollector.lastBssid = bssid
        WiFiCollector.discoveryJob?.cancel()

        // Look up the router behind the newly joined network
        WiFiCollector.discoveryJob = WiFiCollector.scope.launch {
          delay(1000L)

          val fetcher = RouterInfoFetcher(WiFiCollector.appContext)

          // A null lookup result keeps the previous router info.
          fetcher.fetchRouterInfo()?.let {
            WiFiCollector.currentRouterInfo = it
          }
        }
      }
    } else if (info.type != ConnectivityType.WIFI) {
      WiFiCollector.lastBssid = null
      WiFiCollector.currentRouterInfo = null
      WiFiCollector.discoveryJob?.cancel()
    }
  }
}
