package sdk.network

import android.content.Context
import sdk.network.data.remote.config.RemoteConfig

object RemoteConfigInitializer {
    suspend fun run(
        app: Context,
        onError: ((Exception) -> Unit)?,
        onDone: ((Any?) -> Unit)?,
    ) {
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
            // Only NTP failures reach onError. Config errors propagate to the caller, and onDone
            // still runs after an NTP failure.
            onError?.invoke(e)
        }

        onDone?.invoke(
            ServiceLocator.createIdentityManager(app).getIdentity()
        )
    }
}
