package sdk.network.data.remote.model

import sdk.network.data.remote.speedtest.SpeedTestBackgroundConfig
import sdk.network.data.remote.speedtest.SpeedTestConfig

/**
 * Remote configuration DTO for network diagnostics settings.
 * This model defines the configuration that can be updated remotely.
 *
 * Default values are provided for every parameter.
 */
data class RemoteConfigurationDto(
    val configVersion: Long = 0L,
    val speedTestConfig: SpeedTestConfig = SpeedTestConfig("", ""),
    val speedTestBackgroundConfig: SpeedTestBackgroundConfig = SpeedTestBackgroundConfig("", ""),
    val multiLatencyTestConfig: MultiLatencyTestConfig = MultiLatencyTestConfig(),
    val locationConfig: LocationConfig = LocationConfig(),
    val coverageConfig: CoverageConfig = CoverageConfig(),
    val sharedConfig: SharedConfig = SharedConfig(),
    val voiceCallConfig: VoiceCallConfig = VoiceCallConfig(),
    val privacyConfig: PrivacyConfig = PrivacyConfig(),
    val wiFiConfig: WiFiConfig = WiFiConfig(),
    val configurationFetchIntervalMinutes: Int = 60,
    val uploadIntervalMinutesWifi: Int = 30,
    val uploadIntervalMinutesMobile: Int = 60,
    val maxDataRetentionPeriodDays: Int? = null
)
