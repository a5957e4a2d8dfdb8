package sdk.network

import android.content.Context
import sdk.network.data.remote.config.RemoteConfig

object RemoteConfigInitializer {
    suspend fun run(
        app: Context,
        onError: ((Exception) -> Unit)?,
        onDone: ((String) -> Unit)?,
    ): Boolean {
        // --- Fetch config ---
        SdkBootstrap.collectionManager?.let { useCaseFactory ->
            RemoteConfig.init(
                app,
                ServiceLocator.createIdentityManager(app),
                useCaseFactory
            )
        }
        // Fetches only when no config is loaded, including when collectionManager was null and
        // init was skipped.
        if (RemoteConfig.config == null) {
            RemoteConfig.fetchAndPersistConfig(app)
        }

        // --- Sync NTP ---
        try {
            if (SdkBootstrap.trueTimeCollector != null) {
                TrueTimeProvider.fetchNtpTime()
            }
        } catch (e: Exception) {
            // Only NTP failures reach onError, and then onDone does not run. A failed config fetch
            // leaves the cached configuration and carries on.
            onError?.invoke(e)
            return false
        }

        onDone?.invoke(
            ServiceLocator.createIdentityManager(app).instanceId
        )
        return true
    }
}
