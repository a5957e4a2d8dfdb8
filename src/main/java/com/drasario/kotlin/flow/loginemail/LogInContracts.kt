/*
 * Defines the e-mail log-in screen's view and presenter contracts and the two value types passed
 * between them and the backend. The presenter takes a Firebase token or an e-mail, and the view is
 * told of loading, errors, the reset mail and the log-in answer.
 */
package com.drasario.kotlin.flow.loginemail

import com.drasario.kotlin.mvp.MvpPresenter

interface LogInView {
    fun showEmptyEmailError()
    fun showResetPasswordSent()
    fun showLoading()
    fun hideLoading()
    fun displayLogIn(viewModel: LogInViewModel)
    fun showError(msg: String)
}

interface LogInPresenter : MvpPresenter<LogInView> {
    fun sendAuthToken(authTokenInfo: AuthTokenInfo)
    fun sendPasswordReset(email: String)
}

/** The signed-in Firebase user and its ID token. */
data class AuthTokenInfo(val uid: String, val token: String)

/** The backend's answer to a log-in; message "userShouldRegister" for an unknown account. */
data class LogInViewModel(
    val success: Boolean,
    val userId: Int,
    val digitsUserId: String,
    val subscriptionId: String,
    val message: String?
)
