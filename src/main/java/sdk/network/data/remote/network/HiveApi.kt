package sdk.network.data.remote.network

import java.net.HttpURLConnection
import sdk.data.DeviceRegistration
import sdk.data.model.network.NetworkInfo
import sdk.network.ConfigFetchResult
import sdk.network.EmptyResponse
import sdk.network.JsonConverter
import sdk.network.UpdatedConfig
import sdk.network.data.remote.model.ConfigurationRequestDto
import sdk.network.data.remote.model.RegistrationSuccessDto
import sdk.network.data.remote.model.RemoteConfigurationDto

/**
 * Hive API endpoints: network info, device registration, encrypted data upload, and remote-config
 * fetch, all sent through [HiveApiClient].
 */
internal object HiveApi {

    /** Backend base URL; tests point it at a local server. */
    @Volatile
    internal var baseUrl = "https://api.backend.example/api/v1"

    fun getNetworkInfo(): Result<NetworkInfo> =
        HiveApiClient.get("$baseUrl/network-info", NetworkInfo::class.java)

    fun registerDevice(registration: DeviceRegistration): Result<RegistrationSuccessDto> =
        HiveApiClient.post("$baseUrl/registration/timber", registration, RegistrationSuccessDto::class.java)

    /**
     * The chunk bytes go out unchanged as application/octet-stream, and the result is the raw
     * response body text.
     */
    suspend fun uploadEncryptedChunk(chunk: ByteArray): Result<String> =
        HiveApiClient.postBinary("$baseUrl/measurement/timber", chunk)

    /**
     * POSTs the configuration request to `/configuration/timber`. HTTP 200 carries the updated remote
     * configuration; HTTP 204 means no configuration is available.
     */
    fun getConfiguration(requestDto: ConfigurationRequestDto): Result<ConfigFetchResult> =
        HiveApiClient.postWithStatus("$baseUrl/configuration/timber", requestDto).mapCatching { response ->
            when (response.statusCode) {
                // Only 2xx statuses get here, because the client already fails on anything else,
                // so the else branch catches other 2xx codes such as 201 or 202.
                HttpURLConnection.HTTP_OK -> {
                    // A 200 without a body counts as a failure rather than an empty config;
                    // mapCatching turns the throw into Result.failure.
                    val body = response.body
                        ?: throw RuntimeException("HTTP 200 with empty response body for remote config")
                    UpdatedConfig(JsonConverter.fromJson(body, RemoteConfigurationDto::class.java))
                }

                // This case has no body to parse, and callers can tell EmptyResponse apart from an
                // UpdatedConfig.
                HttpURLConnection.HTTP_NO_CONTENT -> EmptyResponse
                else -> throw RuntimeException("Unexpected HTTP ${response.statusCode} for remote config")
            }
        }
}
