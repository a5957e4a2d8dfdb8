package sdk.network.data.remote.network

import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import sdk.network.JsonConverter
import sdk.network.RawHttpResponse
import sdk.network.data.remote.doh.DnsOverHttpClient

/**
 * JSON HTTP client for the Hive API.
 */
@Suppress("TooManyFunctions")
internal object HiveApiClient {

    private const val DEFAULT_CONNECT_TIMEOUT_MS = 15_000
    private const val DEFAULT_READ_TIMEOUT_MS = 30_000

    // Module-internal so the timeouts and the connection factory can be replaced.
    internal var connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS
    internal var readTimeoutMs = DEFAULT_READ_TIMEOUT_MS
    internal var connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    }

    /** DNS-over-HTTPS client. */
    @Suppress("MemberVisibilityCanBePrivate")
    internal var dnsClient = DnsOverHttpClient()

    /**
     * Executes an HTTP/HTTPS request and returns the response body as a string.
     */
    @Suppress("NestedBlockDepth")
    fun executeRequest(
        urlString: String,
        method: String = "GET",
        headers: Map<String, String>? = null,
        body: ByteArray? = null,
    ): Result<String> = executeRequestWithStatus(urlString, method, headers, body).map { it.body ?: "" }

    /**
     * Executes a request and returns the HTTP status code together with the body, so callers can
     * interpret protocol-level statuses (e.g. 204) rather than only success/failure. Any non-2xx
     * response fails with a [RuntimeException] carrying the status code and the error body.
     */
    @Suppress("NestedBlockDepth", "TooGenericExceptionCaught")
    internal fun executeRequestWithStatus(
        urlString: String,
        method: String,
        headers: Map<String, String>?,
        body: ByteArray?,
    ): Result<RawHttpResponse> {
        // Set as soon as the connection is made, so finally disconnects it even when the write fails.
        var openConnection: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            val connection = connectionFactory(url)
            openConnection = connection

            connection.apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                doInput = true

                // Default Content-Type/Accept unless caller provided.
                if (getRequestProperty("Content-Type") == null) {
                    setRequestProperty("Content-Type", "application/json")
                }
                if (getRequestProperty("Accept") == null) {
                    setRequestProperty("Accept", "application/json")
                }

                // These are applied after the defaults, so a caller's Content-Type or Accept
                // replaces them, which postBinary relies on to send octet-stream.
                headers?.forEach { (key, value) -> setRequestProperty(key, value) }

                // A body is written only for POST and PUT; for GET or any other method a non-null
                // body is dropped. Opening outputStream sends the request headers, so every
                // property has to be set before this point.
                if (body != null && (method == "POST" || method == "PUT")) {
                    doOutput = true
                    BufferedOutputStream(outputStream).use { stream ->
                        stream.write(body)
                        stream.flush()
                    }
                }
            }

            // Reading responseCode sends the request if nothing was written, then blocks until the
            // status line arrives or readTimeout passes.
            val responseCode = connection.responseCode
            // 204 is checked before the 2xx range because it carries no body; body = null here,
            // and executeRequest turns that into an empty string.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Result.success(RawHttpResponse(body = null, statusCode = responseCode))
            } else if (responseCode in HttpURLConnection.HTTP_OK..HttpURLConnection.HTTP_MULT_CHOICE - 1) {
                // The range above is 200..299, since HTTP_MULT_CHOICE is 300.
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                Result.success(RawHttpResponse(body = responseBody, statusCode = responseCode))
            } else {
                // errorStream can be null when the server sends no error body, which gives a
                // message such as "HTTP 500: null".
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                Result.failure(RuntimeException("HTTP $responseCode: $errorBody"))
            }
        } catch (e: Exception) {
            // Malformed URLs, connect or read timeouts and I/O errors all come back as failures
            // instead of being thrown.
            Result.failure(e)
        } finally {
            openConnection?.disconnect()
        }
    }

    fun <T> get(url: String, responseClass: Class<T>, headers: Map<String, String>? = null): Result<T> =
        executeRequest(url, "GET", headers).mapCatching { response ->
            JsonConverter.fromJson(response, responseClass)
        }

    /** POSTs a JSON body and parses the response. */
    fun <T> post(
        url: String,
        body: Any?,
        responseClass: Class<T>,
        headers: Map<String, String>? = null,
    ): Result<T> {
        // A null body sends no payload, but Content-Type still defaults to application/json.
        val jsonBody = body?.let { JsonConverter.toJsonString(it).toByteArray(Charsets.UTF_8) }
        return executeRequest(url, "POST", headers, jsonBody).mapCatching { response ->
            JsonConverter.fromJson(response, responseClass)
        }
    }

    /** POSTs raw bytes (for encrypted data), returning the response body. */
    fun postBinary(
        url: String,
        body: ByteArray,
        headers: Map<String, String>? = null,
    ): Result<String> = executeRequest(
        url,
        "POST",
        mapOf("Content-Type" to "application/octet-stream") + headers.orEmpty(),
        body,
    )

    /** POSTs a JSON body (or no body) and returns the raw status code + body, for 200/204-style calls. */
    internal fun postWithStatus(
        url: String,
        body: Any?,
        headers: Map<String, String>? = null,
    ): Result<RawHttpResponse> {
        val jsonBody = body?.let { JsonConverter.toJsonString(it).toByteArray(Charsets.UTF_8) }
        return executeRequestWithStatus(url, "POST", headers, jsonBody)
    }

    /** True for literal IPv4/IPv6 hosts. */
    private fun isIPAddress(hostname: String): Boolean =
        IPV4_REGEX.matches(hostname) || hostname.contains(":")

    private val IPV4_REGEX = Regex("""^(\d{1,3}\.){3}\d{1,3}$""")
}
