/*
 * Wraps each backend function in one method that builds a request object, posts it with
 * BackendClient.post to a fixed path and passes Gson's decoding of the answer to the callback. The
 * user's id and udid come from AccountApplication at call time, not from the caller, so a call
 * made before setUserId sends whatever id is stored then. Callbacks run on BackendClient's
 * background thread and get null when the call or the decoding fails. updateUser and loadAccount
 * act on the answer before passing it on.
 */
package com.drasario.kotlin.data

import com.drasario.AccountApplication
import com.drasario.AdvertisingApplication
import com.drasario.kotlin.flow.account.AccountModels
import com.drasario.kotlin.flow.loginemail.AuthTokenInfo
import com.drasario.kotlin.flow.loginemail.LogInViewModel
import com.drasario.kotlin.flow.profile.TrackEventRequest
import com.drasario.kotlin.flow.profile.TranslateRequest
import com.drasario.kotlin.flow.profile.ViewProfileRequest
import com.drasario.kotlin.flow.support.AnnouncementViewModel
import com.drasario.kotlin.flow.support.SupportRequest

/**
 * The backend's general functions. Every request names the signed-in user (userId, -1 when none).
 */
object AzureFunctionsGeneralNetworker {

    /**
     * Body of support/announcement: only the user's id and the udid are sent.
     */
    class AnnouncementRequest(val userId: Int, val udid: String)

    fun loadAnnouncement(request: SupportRequest, callback: (AnnouncementViewModel?) -> Unit) {
        BackendClient.post("support/announcement", AnnouncementRequest(AccountApplication.getUserId(), AccountApplication.udid()),
            AnnouncementViewModel::class.java, callback)
    }

    class LogInRequest(val uid: String, val token: String, val udid: String)
    class CreateAccountRequest(val uid: String, val token: String, val email: String, val udid: String)
    class UpdateUserRequest(val userId: Int, val udid: String, val email: String, val language: String)
    /**
     * Shared answer of several calls; success false and a null answer both mean the backend did
     * not take the request.
     */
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
        // language is the device's default locale language code, such as "en", read when the call
        // is made.
        BackendClient.post("account/update", UpdateUserRequest(AccountApplication.getUserId(), AccountApplication.udid(),
            AccountApplication.getEmail(), java.util.Locale.getDefault().language), SuccessAnswer::class.java) {
            // it?.success == true turns both a null answer and success false into false, so the
            // callback always gets a plain Boolean.
            callback(it?.success == true)
        }
    }

    class UserRequest(val userId: Int, val udid: String)
    /**
     * ffa is nullable, so an answer without an offer hands null to updateFfa.
     */
    class LoadAccountAnswer(val success: Boolean, val userName: String, val pictureId: String, val inPrison: Boolean,
                            val ffa: AdvertisingApplication.Ffa?)
    class CountsAnswer(val unreadMessages: Int, val tracks: Int)

    /** The own account's name, photo and state, and the full-screen offer for it. */
    fun loadAccount(callback: (LoadAccountAnswer?) -> Unit) {
        BackendClient.post("account/load", UserRequest(AccountApplication.getUserId(), AccountApplication.udid()),
            LoadAccountAnswer::class.java) { answer ->
            answer?.let { AdvertisingApplication.updateFfa(it.ffa) }
            // Runs after updateFfa, so the offer is stored before the caller sees the answer; with
            // a null answer updateFfa is skipped and the stored offer is left alone.
            callback(answer)
        }
    }

    /**
     * PollingApplication.refresh is the caller shown; it treats a null answer as no change to
     * either count.
     */
    fun loadCounts(callback: (CountsAnswer?) -> Unit) {
        BackendClient.post("polling/counts", UserRequest(AccountApplication.getUserId(), AccountApplication.udid()),
            CountsAnswer::class.java, callback)
    }

    /**
     * Body of profile/view: the viewer's own id from AccountApplication plus the other user and
     * the position taken from ViewProfileRequest.
     */
    class ViewProfileBody(val userId: Int, val otherUserId: Int, val latitude: Double, val longitude: Double)
    class ProfileAnswer(val success: Boolean, val errorMessage: String?, val tagline: String?, val photoUrl: String?,
                        val defaultPhotoUrl: String?, val instagram: String?, val twitter: String?, val accountType: String?,
                        val verifiedPhotos: Boolean, val ageVerified: Boolean, val emailVerified: Boolean, val inTravelMode: Boolean)
    class TrackBody(val userId: Int, val otherUserId: Int, val trackName: String, val trackAction: String)
    /**
     * One body for favourite, unfavourite and block; deleteMessages travels with all three.
     */
    class UserActionBody(val userId: Int, val otherUserId: Int, val deleteMessages: Boolean)
    class TranslateBody(val userId: Int, val originLanguage: String, val targetLanguage: String, val text: String)
    class TranslateAnswer(val success: Boolean, val translatedText: String?)

    fun viewProfile(request: ViewProfileRequest, callback: (ProfileAnswer?) -> Unit) {
        BackendClient.post("profile/view", ViewProfileBody(AccountApplication.getUserId(), request.otherUserId, request.latitude, request.longitude),
            ProfileAnswer::class.java, callback)
    }

    fun sendTrack(request: TrackEventRequest, callback: (SuccessAnswer?) -> Unit) {
        BackendClient.post("profile/track", TrackBody(AccountApplication.getUserId(), request.otherUserId, request.trackName, request.trackAction),
            SuccessAnswer::class.java, callback)
    }

    /** profile/favourite, profile/unfavourite or profile/block on another user. */
    fun userAction(path: String, otherUserId: Int, deleteMessages: Boolean, callback: (SuccessAnswer?) -> Unit) {
        // path is appended after the base URL and one slash, so it must be like "profile/block"
        // with no leading slash, or the URL gets a double slash.
        BackendClient.post(path, UserActionBody(AccountApplication.getUserId(), otherUserId, deleteMessages), SuccessAnswer::class.java, callback)
    }

    fun translate(request: TranslateRequest, callback: (TranslateAnswer?) -> Unit) {
        // Counting the translation is left to the caller; countTranslation is not called here.
        BackendClient.post("profile/translate", TranslateBody(AccountApplication.getUserId(), request.originLanguage, request.targetLanguage, request.text),
            TranslateAnswer::class.java, callback)
    }
}
