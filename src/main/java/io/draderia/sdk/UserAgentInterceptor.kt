/*
 * Adds identifying headers to every outgoing request: a User-Agent built from the SDK version and
 * Android release, the app package name, the platform and the SDK version.
 */
package io.draderia.sdk

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

internal object UserAgentInterceptor : Interceptor {
    private val userAgent by lazy {
        "Draderia/1.1.2 Android/" + Build.VERSION.RELEASE
    }

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request()
                .newBuilder()
                .header("User-Agent", userAgent)
                .header("X-AppId", Draderia.context.packageName)
                .header("X-Platform", "android")
                .header("X-Version", "1.1.2")
                .build()
        )
}
