/*
 * Builds one Retrofit instance on first use, over a single OkHttp client with fixed timeouts and
 * four interceptors applied in the order added. Bodies are parsed with the shared Gson instance,
 * and paths resolve against the configured base URL.
 */
package io.draderia.sdk

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

internal object ApiClient {
    private val okHttpClient by lazy {
        OkHttpClient
            .Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor)
            .addInterceptor(RequestHeaderInterceptor)
            .addInterceptor(EncryptionInterceptor)
            .addInterceptor(LoggingInterceptor)
            .build()
    }

    private val retrofit by lazy {
        Retrofit
            .Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson))
            .baseUrl(DraderiaSettings.apiBaseUrl)
            .client(okHttpClient)
            .build()
    }

    /**
     * Returns an untyped proxy that callers must cast to the interface they passed. The first call
     * runs both lazy builds, so the base URL is read at that point.
     */
    fun createService(clazz: KClass<*>): Any {
        return retrofit.create(clazz.java)
    }

}
