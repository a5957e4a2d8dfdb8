package sdk.network.data.remote.config

import android.content.Context
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.network.ConfigPrefs
import sdk.network.IdentityManager
import sdk.network.PreferenceUtils
import sdk.network.RemoteConfigRefresher
import sdk.network.ServiceLocator
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.model.RemoteConfigurationDto

/**
 * Singleton object to manage remote SDK configuration.
 *
 * This object is responsible for fetching, persisting, and providing access to the
 * [RemoteConfigurationDto]. It uses [ConfigPrefs] for caching the configuration locally
 * and treats it as valid based on an internally stored fetching interval.
 */
internal object RemoteConfig {

    private const val TAG: String = "RemoteConfig"

    private lateinit var prefs: ConfigPrefs
    internal var config: RemoteConfigurationDto? = null
        private set
    private var identityManager: IdentityManager? = null
    private var collectionManager: CollectionManager? = null

    // Allow tests to control time
    @VisibleForTesting
    internal var currentTimeProvider: () -> Long = { System.currentTimeMillis() }

    /**
     * Returns whether the SDK is enabled; currently always true.
     */
    internal fun isSdkEnabled(): Boolean {
        return true
    }

    /**
     * Initializes the RemoteConfig object with its dependencies and pre-loads
     * any cached configuration. Does nothing if it was already initialized.
     *
     * @param appContext The application context.
     * @param identityManager The IdentityManager instance.
     * @param collectionManager The CollectionManager instance.
     */
    internal fun init(appContext: Context, identityManager: IdentityManager, collectionManager: CollectionManager) {
        // Initialization is keyed on prefs alone, so if localInit has already created prefs, this
        // call returns without storing the managers passed in here.
        if (::prefs.isInitialized) return

        this.prefs = ServiceLocator.createPrefs(appContext)
        this.identityManager = identityManager
        this.collectionManager = collectionManager

        // Preload config from prefs early
        val cachedConfig = prefs.remoteConfig
        this.config = cachedConfig

        cachedConfig?.let {
            // The stored "remote_config_version" is kept equal to the cached config's version, and
            // is written only when the two differ.
            val persistedVersion = PreferenceUtils.getLong(prefs.prefs, "remote_config_version", 0L)
            if (persistedVersion != it.configVersion) {
                PreferenceUtils.putLong(prefs.prefs, "remote_config_version", it.configVersion)
            }
        }
    }

    /**
     * Checks if a valid configuration has been loaded.
     * A configuration is considered valid if it's not null and its fetch interval
     * has not yet elapsed since the last fetch.
     *
     * @return `true` if the configuration is valid, `false` otherwise.
     */
    internal fun hasConfig(appContext: Context): Boolean {
        return isConfigValid(appContext)
    }

    /** Puts a configuration fetched by [RemoteConfigRefresher] in force. */
    internal fun update(newConfig: RemoteConfigurationDto) {
        config = newConfig
    }

    fun isConfigValid(appContext: Context): Boolean {
        // Missing dependencies and any cached config are created on demand, so this works even
        // when init has not been called.
        localInit(appContext)
        if (config == null) {
            return false
        }
        // With no recorded fetch the time defaults to 0, so under a real clock any config without
        // a fetch time reads as expired.
        val lastFetchTimeMillis = PreferenceUtils.getLong(prefs.prefs, "remote_config_last_fetch_time", 0L)
        // A 30-minute interval gives 30 * 60 * 1000 = 1,800,000 ms.
        val intervalMillis = config!!.configurationFetchIntervalMinutes * 60 * 1000L
        // Strict comparison: at exactly lastFetch + interval the config already counts as expired.
        return currentTimeProvider() < (lastFetchTimeMillis + intervalMillis)
    }

    fun localInit(appContext: Context) {
        if (!::prefs.isInitialized) {
            prefs = ServiceLocator.createPrefs(appContext)
        }
        if (identityManager == null) {
            identityManager = ServiceLocator.createIdentityManager(appContext)
        }
        if (collectionManager == null) {
            collectionManager = ServiceLocator.createCollectionManager(appContext)
        }
        // An in-memory config is never replaced here; prefs are read only when none is held.
        if (config == null) {
            config = prefs.remoteConfig
        }
        config?.let {
            val persistedVersion = PreferenceUtils.getLong(prefs.prefs, "remote_config_version", 0L)
            if (persistedVersion != it.configVersion) {
                PreferenceUtils.putLong(prefs.prefs, "remote_config_version", config?.configVersion ?: 0)
            }
        }
    }

    /**
     * Fetches the latest configuration and persists it.
     *
     * @param appContext The application context.
     * @return `true` if the configuration was successfully fetched and persisted, `false` otherwise.
     */
    internal suspend fun fetchAndPersistConfig(appContext: Context): Boolean {
        // The fetch and the write to prefs run on the IO dispatcher, so callers may suspend from
        // any dispatcher.
        return withContext(Dispatchers.IO) {
            RemoteConfigRefresher(appContext).fetchAndPersist()
        }
    }
}
