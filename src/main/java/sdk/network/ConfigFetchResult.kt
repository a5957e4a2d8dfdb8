package sdk.network

/** Result of a configuration fetch: [UpdatedConfig] or [EmptyResponse]. */
abstract class ConfigFetchResult

/** HTTP 204: no new configuration. */
object EmptyResponse : ConfigFetchResult()

/** Marker of the classes that talk to the backend. */
interface NetworkMonitorCallback
