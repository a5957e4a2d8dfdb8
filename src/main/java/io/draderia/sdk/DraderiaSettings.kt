/*
 * Holds the endpoints, key and time servers the SDK reads when it talks to the network. Each
 * property is volatile, so a value set on one thread is seen by the next reader on any other
 * thread.
 */
package io.draderia.sdk

/**
 * Where the SDK's servers are. The defaults are the service's own; a run or a test on this machine
 * sets them before [Draderia.initialize] (the API client is built on first use).
 */
object DraderiaSettings {
    @JvmStatic
    @Volatile
    var apiBaseUrl: String = "https://api.analytics-vendor.example"

    /** Used while the config names no GeoIP URL. */
    @JvmStatic
    @Volatile
    var geoipUrl: String = "https://geoip.vendor.example/"

    /** Base64 X.509 form of the API's P-256 public key; uploads wait (and retry) while it is unset. */
    @JvmStatic
    @Volatile
    var serverPublicKey: String? = null

    /** SNTP servers as host:port, tried in turn. */
    @JvmStatic
    @Volatile
    var sntpServers: List<String> = listOf("time.google.com:123", "pool.ntp.org:123")
}
