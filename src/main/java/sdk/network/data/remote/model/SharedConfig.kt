package sdk.network.data.remote.model

/**
 * Every field has a default, so RemoteConfigurationDto can build this with no arguments.
 */
data class SharedConfig(
    val maxScreenOffAge: Long = 600000L // 10 minutes in milliseconds
)
