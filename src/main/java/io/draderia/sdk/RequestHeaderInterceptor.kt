/*
 * An OkHttp interceptor that copies every outgoing request and sets the X-InstallId header on the
 * copy.
 */
package io.draderia.sdk

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the install id, the same one the records carry.
 */
internal object RequestHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The same preferences file and uuid key are read on every request, and getPreference is
        // given a UUID generator for that key.
        val installId = Draderia.context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
            .getPreference("uuid") { UuidHelper.generateUuid() }
        return chain.proceed(chain.request().newBuilder().header("X-InstallId", installId).build())
    }
}
