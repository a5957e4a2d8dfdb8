/*
 * Bundles identity, operator country, coordinates, standby bucket, permissions and versions into
 * one value.
 */
package sdk.network.data.remote.model

import sdk.data.enums.StandbyBucket

/**
 * Only configVersion has a default, 0.
 */
data class ConfigurationRequestDto(
    val instanceId: String,
    val networkOperatorCountry: String?,
    val latitude: Double?,
    val longitude: Double?,
    val standbyBucket: StandbyBucket,
    val grantedPermissions: List<String>,
    val sdkVersion: Int,
    val configVersion: Long = 0
)
