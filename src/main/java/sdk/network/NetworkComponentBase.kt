package sdk.network

/** Result of a configuration fetch: [UpdatedConfig] or [EmptyResponse]. */
abstract class NetworkComponentBase

/** HTTP 204: no new configuration. */
object EmptyResponse : NetworkComponentBase()

/** Marker of the classes that talk to the backend. */
interface NetworkMonitorCallback
