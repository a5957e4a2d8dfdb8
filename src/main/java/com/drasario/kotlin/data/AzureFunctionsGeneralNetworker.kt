package com.drasario.kotlin.data

import com.drasario.AccountApplication
import com.drasario.kotlin.flow.account.AccountModels
import com.drasario.kotlin.flow.loginemail.AuthTokenInfo
import com.drasario.kotlin.flow.loginemail.LogInViewModel
import com.drasario.kotlin.flow.support.AnnouncementViewModel
import com.drasario.kotlin.flow.support.SupportRequest

/**
 * The backend's general functions. Every request names the signed-in user (userId, -1 when none).
 */
object AzureFunctionsGeneralNetworker {

    class AnnouncementRequest(val userId: Int, val udid: String)

    fun loadAnnouncement(request: SupportRequest, callback: (AnnouncementViewModel?) -> Unit) {
        BackendClient.post("support/announcement", AnnouncementRequest(AccountApplication.getUserId(), AccountApplication.udid()),
            AnnouncementViewModel::class.java, callback)
    }

    class LogInRequest(val uid: String, val token: String, val udid: String)
    class CreateAccountRequest(val uid: String, val token: String, val email: String, val udid: String)
    class UpdateUserRequest(val userId: Int, val udid: String, val email: String, val language: String)
    class SuccessAnswer(val success: Boolean, val errorMessage: String?)

    /** Signs the Firebase user in on the backend. */
    fun logIn(authTokenInfo: AuthTokenInfo, callback: (LogInViewModel?) -> Unit) {
        BackendClient.post("account/login", LogInRequest(authTokenInfo.uid, authTokenInfo.token, AccountApplication.udid()),
            LogInViewModel::class.java, callback)
    }

    /** Makes the backend account of a new Firebase user; the answer has the same form as a log-in's. */
    fun createAccount(credentials: AccountModels.AccountCredentials, callback: (LogInViewModel?) -> Unit) {
        BackendClient.post("account/create", CreateAccountRequest(credentials.uid, credentials.token, credentials.email, AccountApplication.udid()),
            LogInViewModel::class.java, callback)
    }

    /** Sends the stored user data; the callback gets whether the backend took it. */
    fun updateUser(callback: (Boolean) -> Unit) {
        BackendClient.post("account/update", UpdateUserRequest(AccountApplication.getUserId(), AccountApplication.udid(),
            AccountApplication.getEmail(), java.util.Locale.getDefault().language), SuccessAnswer::class.java) {
            callback(it?.success == true)
        }
    }
}
