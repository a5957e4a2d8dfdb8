/*
 * Answers a Flutter method-channel call with a Play Integrity token. It reads the nonce and cloud
 * project number from the call's arguments, builds a token request and replies later from the
 * task's success or failure listener. Failures from the integrity service carry their error code
 * in the reply; other failures carry only their message.
 */
package com.drasario

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object PlayIntegrityChannel {

    fun requestIntegrityToken(call: MethodCall, result: MethodChannel.Result) {
        val nonce = call.argument<String>("nonce")
        val cloudProjectNumber = call.argument<String>("cloudProjectNumber")

        // Both arguments are required, and the early return keeps the result from being answered a
        // second time.
        if (nonce == null || cloudProjectNumber == null) {
            result.error("INVALID_ARGS", "nonce and cloudProjectNumber are required", null)
            return
        }

        val integrityManager =
            IntegrityManagerFactory.create(WapxApplication.context())

        val request = IntegrityTokenRequest.builder()
            .setCloudProjectNumber(cloudProjectNumber.toLong())
            .setNonce(nonce)
            .build()

        integrityManager.requestIntegrityToken(request)
            .addOnSuccessListener { response ->
                result.success(response.token())
            }
            .addOnFailureListener { exception ->
                if (exception is IntegrityServiceException) {
                    // The code appears in both the error code and the text, e.g. errorCode -3
                    // replies "INTEGRITY_ERROR_-3" with "No network connection.".
                    result.error(
                        "INTEGRITY_ERROR_${exception.errorCode}",
                        describeError(exception.errorCode),
                        exception.message
                    )
                } else {
                    result.error("INTEGRITY_FAILURE", exception.message, null)
                }
            }
    }

    /**
     * Any code not listed, such as -18, falls to the else branch and keeps its number in the text.
     */
    private fun describeError(code: Int): String = when (code) {
        -1 -> "Integrity API is not available."
        -2 -> "Play Store not found."
        -3 -> "No network connection."
        -4 -> "Play Store account not found."
        -5 -> "App is not installed."
        -6 -> "Play Services not found."
        -7 -> "App UID mismatch."
        -8 -> "Too many requests."
        -9 -> "Cannot bind to service."
        -10 -> "Nonce is too short."
        -11 -> "Nonce is too long."
        -13 -> "Nonce is not Base64."
        -15 -> "Play Services version outdated."
        -14 -> "Play Store version is outdated."
        -16 -> "Cloud project number is invalid."
        -12 -> "Google server unavailable."
        -17 -> "Client transient error."
        -100 -> "Internal error."
        else -> "Unknown error (code: $code)"
    }
}
