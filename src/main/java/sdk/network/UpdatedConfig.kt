/*
 * The ConfigFetchResult case that carries a newly fetched remote configuration.
 */
package sdk.network

import sdk.network.data.remote.model.RemoteConfigurationDto

data class UpdatedConfig(val config: RemoteConfigurationDto) : ConfigFetchResult() {
  override fun toString(): String = "Updated(config=$config)"
}
