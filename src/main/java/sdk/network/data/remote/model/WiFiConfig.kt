/*
 * Wi-Fi settings holding two flags, each true unless set otherwise.
 */
package sdk.network.data.remote.model

data class WiFiConfig(
    val includeNearbyAps: Boolean = true,
    val includeSecurity: Boolean = true
)
