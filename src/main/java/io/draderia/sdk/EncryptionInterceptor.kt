package io.draderia.sdk

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

internal object EncryptionInterceptor : Interceptor {
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    private fun encryptRequest(request: Request): Request? {
        // Untagged requests and requests without a body are sent unchanged.
        if (!RetrofitRequests.isTaggedRequest(request)) return null
        val originalBody = request.body ?: return null

        // The whole body is buffered in memory before encryption.
        val bodyBytes = Buffer().apply { originalBody.writeTo(this) }.readByteArray()
        val payload = EcdhEncryptor.encrypt(bodyBytes)

        val encryptedBody = GsonProvider.gson.toJson(payload).toRequestBody(JSON_MEDIA_TYPE)

        // The method is kept, and the body is replaced with JSON marked by X-Encrypted.
        return request.newBuilder()
            .header("X-Encrypted", "1")
            .method(request.method, encryptedBody)
            .build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Failures are logged and rethrown, so the call fails rather than sending the plain body.
        val encryptedRequest = runCatching { encryptRequest(request) }
            .onFailure { e -> DraderiaLog.e("EncryptionInterceptor: encryption failed", e) }
            .getOrThrow()

        return chain.proceed(encryptedRequest ?: request)
    }
}
