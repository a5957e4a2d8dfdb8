/*
 * Turns each request object into JSON with one shared Gson, posts it with one shared OkHttpClient,
 * and decodes the body into the requested class. Every call runs in its own coroutine on the IO
 * dispatcher, so post returns at once, and callers must move to the main thread themselves before
 * touching views, as PollingApplication and AccountViewModel do.
 */
package com.drasario.kotlin.data

import com.drasario.WapxApplication
import com.drasario.wapa.R
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * JSON over HTTP to the screens' backend. The base URL is the setting backend_base_url unless
 * baseUrl is set.
 */
object BackendClient {
    @Volatile
    var baseUrl: String? = null

    private val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One client for all calls, so connections are pooled; a connect over 10 s or a read over 20 s
     * throws and ends as a null answer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun url(): String = baseUrl ?: WapxApplication.context().getString(R.string.backend_base_url)

    /**
     * Posts request to url() + path off the main thread and hands the decoded answer to callback
     * (on that thread); null when the call or the decoding failed.
     */
    fun <T> post(path: String, request: Any, answerType: Class<T>, callback: (T?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val answer = try {
                val httpRequest = Request.Builder()
                    .url(url().trimEnd('/') + "/" + path)
                    .post(gson.toJson(request).toRequestBody(json))
                    .build()
                // A non-2xx status gives null without decoding the body; use closes the response
                // either way.
                client.newCall(httpRequest).execute().use { response ->
                    if (response.isSuccessful) gson.fromJson(response.body?.string(), answerType) else null
                }
            } catch (e: Exception) {
                Timber.e("Backend call $path failed: ${e.message}")
                null
            }
            // Called outside the try, so an exception thrown by callback is not caught or logged
            // here.
            callback(answer)
        }
    }
}
