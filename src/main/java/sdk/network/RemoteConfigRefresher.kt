package sdk.network

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.ConfigurationRequestDto
import sdk.network.data.remote.network.HiveApi
import sdk.network.repository.collectors.location.LocationCollector

/**
 * Asks the backend for a newer configuration and keeps it. Blocking; false on any failure, with the
 * cached configuration left as it was.
 */
internal class RemoteConfigRefresher(private val appContext: Context) {

    fun fetchAndPersist(): Boolean = try {
        val prefs = ServiceLocator.createPrefs(appContext)
        val identity = ServiceLocator.createIdentityManager(appContext)
        PermissionCollector.init(appContext)
        val location = LocationCollector.locationSnapshot
        val country = try {
            (appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
        } catch (_: Exception) {
            null
        }
        val request = ConfigurationRequestDto(
            instanceId = identity.instanceId,
            networkOperatorCountry = country,
            latitude = location?.lat,
            longitude = location?.lng,
            standbyBucket = StandbyMonitor.init(appContext).standbyBucket,
            grantedPermissions = PermissionCollector.getGrantedPermissions(),
            sdkVersion = SDK_VERSION,
            configVersion = prefs.remoteConfigVersion
        )
        when (val reply = HiveApi.getConfiguration(request).getOrThrow()) {
            is UpdatedConfig -> {
                prefs.remoteConfig = reply.config
                prefs.remoteConfigLastFetchTime = System.currentTimeMillis()
                prefs.remoteConfigVersion = reply.config.configVersion
                RemoteConfig.update(reply.config)
            }
            // 204: the cached configuration stays valid for another interval
            else -> prefs.remoteConfigLastFetchTime = System.currentTimeMillis()
        }
        true
    } catch (e: Exception) {
        Log.e("RemoteConfigRefresher", "Configuration fetch failed: ${e.message}")
        false
    }

    private companion object {
        const val SDK_VERSION = 20260521
    }
}
