package com.ixdatra.config.models

import com.google.gson.annotations.SerializedName
import com.ixdatra.consent.models.ConsentSettings
import com.ixdatra.error.models.ErrorCollectorConfig
import com.ixdatra.ping.models.PingConfig

/**
 * The core's config. Without an adapter list, every discovered adapter is initialized.
 */
internal data class Config(
    @SerializedName("adapters")
    val adapters: List<AdapterDefinition>? = null,
    @SerializedName("ping")
    val ping: PingConfig? = null,
    @SerializedName("errorCollector")
    val errorCollector: ErrorCollectorConfig? = null,
    @SerializedName("consent")
    val consent: ConsentSettings? = null
)
