/*
 * Declares the record upload endpoint and its JSON bodies, a lazily built Retrofit service, and
 * the check that lets EncryptionInterceptor pick out calls marked Encrypted.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName
import okhttp3.Request
import retrofit2.Invocation
import retrofit2.http.Body
import retrofit2.http.POST

/** Marks a call whose body [EncryptionInterceptor] encrypts. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
internal annotation class Encrypted

internal interface DraderiaApi {
    /** A non-2xx answer throws HttpException. */
    @Encrypted
    @POST("v1/records")
    suspend fun uploadRecords(@Body body: SubmitRequest): SubmitResponse
}

internal data class SubmitRequest(
    @SerializedName("records") val records: List<DataRecord>,
)

internal data class SubmitResponse(
    @SerializedName("success") val isSuccessful: Boolean,
    @SerializedName("error") val error: ApiError? = null,
)

internal data class ApiError(
    @SerializedName("message") val message: String?,
)

internal object ApiProvider {
    /**
     * Built through ApiClient on the first getApi; Kotlin's default lazy creates it only once.
     */
    private val service by lazy { ApiClient.createService(DraderiaApi::class) as DraderiaApi }

    fun getApi(): DraderiaApi = service
}

/**
 * Reads the Invocation tag that Retrofit attaches to each call; a request without it, or one from
 * an unmarked method, gives false. RUNTIME retention is what lets reflection see Encrypted.
 */
internal object RetrofitRequests {
    /** True for a request made by a Retrofit method marked [Encrypted]. */
    fun isTaggedRequest(request: Request): Boolean =
        request.tag(Invocation::class.java)?.method()?.isAnnotationPresent(Encrypted::class.java) == true
}
