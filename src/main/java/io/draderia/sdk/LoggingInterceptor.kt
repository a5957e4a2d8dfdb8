/*
 * Logs HTTP traffic at verbose level: whole bodies normally, but for requests marked X-Encrypted:
 * 1 only the headers and the response body.
 */
package io.draderia.sdk

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal object LoggingInterceptor : Interceptor {

    private val bodyLogger = HttpLoggingInterceptor { DraderiaLog.v(it) }
        .apply { level = HttpLoggingInterceptor.Level.BODY }

    private val headersLogger = HttpLoggingInterceptor { DraderiaLog.v(it) }
        .apply { level = HttpLoggingInterceptor.Level.HEADERS }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (request.header("X-Encrypted") != "1") return bodyLogger.intercept(chain)

        // Encrypted requests: log headers only, then the peeked response body.
        val response = headersLogger.intercept(chain)
        // peekBody copies up to 1048576 bytes without consuming the body, so the caller can still
        // read the whole response.
        val payload = response.peekBody(1048576L).string()
        if (payload.isNotEmpty()) DraderiaLog.v(payload)
        return response
    }
}
