/*
 * Stores SDK scheduling, time-sync and remote-configuration state as key/value pairs in a
 * CrowdDatabaseHelper instance, going through PreferenceUtils for every read and write. No
 * property keeps a value of its own: each getter reads storage again and each setter writes at
 * once. A key that was never written reads as a per-field default, usually 0, but -1 for
 * lastRunTime and Long.MIN_VALUE for the cached offset. Remote configuration is kept as JSON text
 * and converted by JsonConverter on every access.
 */
package sdk.network

import android.content.Context
import sdk.network.data.remote.model.RemoteConfigurationDto

internal class ConfigPrefs(appContext: Context) {

    companion object {
        private const val KEY_LAST_RUN_TIME = "last_run_time"
        private const val KEY_REMOTE_CONFIG = "remote_config_json"
        private const val KEY_REMOTE_CONFIG_LAST_FETCH = "remote_config_last_fetch_time"
        private const val KEY_REMOTE_CONFIG_VERSION = "remote_config_version"
        private const val KEY_BG_SPEED_MONTH_START_MOBILE = "bg_speed_test_month_start_mobile"
        private const val KEY_BG_SPEED_MONTH_START_WIFI = "bg_speed_test_month_start_wifi"
        private const val KEY_BG_SPEED_COUNT_MOBILE = "bg_speed_test_count_mobile"
        private const val KEY_BG_SPEED_COUNT_WIFI = "bg_speed_test_count_wifi"
        private const val KEY_BG_SPEED_MOBILE_FIRST_START = "bg_speedtest_mobile_first_start"
        private const val KEY_BG_SPEED_WIFI_FIRST_START = "bg_speedtest_wifi_first_start"
        private const val KEY_BG_SPEED_LAST_TIME = "last_background_speed_test_time"
        private const val KEY_MULTI_LATENCY_LAST_TIME = "last_multi_latency_test_time"
        private const val KEY_CACHED_TIME = "cached_timestamp"
        private const val KEY_CACHED_ELAPSED = "cached_elapsed_timestamp"
        private const val KEY_SYNCED_TIME = "synced_timestamp"
        private const val KEY_CACHED_OFFSET = "cached_offset"
    }


    fun setCachedElapsedTimestamp(timestamp: Long) =
        PreferenceUtils.putLong(prefs, KEY_CACHED_ELAPSED, timestamp)

    /**
     * Defaults to Long.MIN_VALUE rather than 0, so a stored offset of zero can be told apart from
     * an offset that was never saved.
     */
    var cachedInternetTimeOffset: Long
        get() = PreferenceUtils.getLong(prefs, KEY_CACHED_OFFSET, Long.MIN_VALUE)
        set(value) = PreferenceUtils.putLong(prefs, KEY_CACHED_OFFSET, value)

    val cachedTimestamp: Long
        get() = PreferenceUtils.getLong(prefs, KEY_CACHED_TIME, 0L)
    val cachedElapsedTimestamp: Long
        get() = PreferenceUtils.getLong(prefs, KEY_CACHED_ELAPSED, 0L)
    val syncedTimestamp: Long
        get() = PreferenceUtils.getLong(prefs, KEY_SYNCED_TIME, 0L)

    fun setSyncedTimestamp(timestamp: Long) {
        PreferenceUtils.putLong(prefs, KEY_SYNCED_TIME, timestamp)
    }

    var lastMultiLatencyTestTime: Long
        get() = PreferenceUtils.getLong(prefs, KEY_MULTI_LATENCY_LAST_TIME, 0L)
        set(value) = PreferenceUtils.putLong(prefs, KEY_MULTI_LATENCY_LAST_TIME, value)
    var lastBackgroundSpeedTestTime: Long
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_LAST_TIME, 0L)
        set(value) = PreferenceUtils.putLong(prefs, KEY_BG_SPEED_LAST_TIME, value)
    var remoteConfigLastFetchTime: Long
        get() = PreferenceUtils.getLong(prefs, KEY_REMOTE_CONFIG_LAST_FETCH, 0L)
        set(value) = PreferenceUtils.putLong(prefs, KEY_REMOTE_CONFIG_LAST_FETCH, value)

    var remoteConfigVersion: Long
        get() = PreferenceUtils.getLong(prefs, KEY_REMOTE_CONFIG_VERSION, 0L)
        set(value) = PreferenceUtils.putLong(prefs, KEY_REMOTE_CONFIG_VERSION, value)

    /**
     * An unset value reads as -1, unlike the 0 default of the other timestamps, so callers must
     * test for -1 and not 0.
     */
    var lastRunTime: Long
        get() = PreferenceUtils.getLong(prefs, KEY_LAST_RUN_TIME, -1)
        set(value) = PreferenceUtils.putLong(prefs, KEY_LAST_RUN_TIME, value)

    /**
     * Every read parses the stored JSON again; a missing entry and any parsing exception both
     * yield null, so callers cannot tell corrupt data from an empty slot.
     */
    var remoteConfig: RemoteConfigurationDto?
        get() = PreferenceUtils.getString(prefs, KEY_REMOTE_CONFIG, null)
            ?.let {
                try {
                    JsonConverter.fromJson(it, RemoteConfigurationDto::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        set(value) = PreferenceUtils.putString(
            prefs,
            KEY_REMOTE_CONFIG,
            value?.let {
                try {
                    JsonConverter.toJsonString(it)
                } catch (e: Exception) {
                    null
                }
            }
        )

    fun setCachedTimestamp(timestamp: Long) =
        PreferenceUtils.putLong(prefs, KEY_CACHED_TIME, timestamp)

    /**
     * The key is a literal, not a companion constant, and the flag is stored as the string "true"
     * rather than as a number.
     */
    fun markRegistered() = run {
        PreferenceUtils.putString(prefs, "is_registered", true.toString())
    }


    val bgSpeedTestMonthStartMobile: Long
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_MONTH_START_MOBILE, 0L)
    val bgSpeedTestMonthStartWifi: Long
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_MONTH_START_WIFI, 0L)
    /**
     * Counts are stored as Long and narrowed with toInt, which keeps only the low 32 bits of any
     * value above Int.MAX_VALUE.
     */
    val bgSpeedTestCountMobile: Int
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_COUNT_MOBILE, 0L).toInt()
    val bgSpeedTestCountWifi: Int
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_COUNT_WIFI, 0L).toInt()
    val bgSpeedTestMobileFirstStart: Long
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_MOBILE_FIRST_START, 0L)
    val bgSpeedTestWifiFirstStart: Long
        get() = PreferenceUtils.getLong(prefs, KEY_BG_SPEED_WIFI_FIRST_START, 0L)

    /**
     * Declared after the accessors but used only inside getters, setters and functions, so it is
     * set before any use; a new property whose initializer uses prefs must go below this line, or
     * it would see null during construction.
     */
    val prefs: CrowdDatabaseHelper = CrowdDatabaseHelper.getInstance(appContext)
}
