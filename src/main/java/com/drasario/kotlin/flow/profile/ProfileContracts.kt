/*
 * Contract of the profile screen and the data it moves. ProfilePresenterContract takes one request
 * class per action, and ProfilePresenter sends each of them to the server. ProfileView gets back
 * one result model per action, each with a success flag and, where a failure is shown to the user,
 * an error text. ProfileModel is the loaded profile, with its trust checks already turned into
 * display strings and icons.
 */
package com.drasario.kotlin.flow.profile

import com.drasario.kotlin.mvp.MvpPresenter

interface ProfileView {
    fun displayBlockUser(viewModel: BlockUserModel)
    fun displayUnfavouriteUser(viewModel: UnfavouriteUserModel)
    /**
     * Both arguments are nullable: a failed load passes a null profile together with a failure
     * model.
     */
    fun displayLoadProfile(profile: ProfileModel?, loadModel: ProfileLoadModel?)
    fun displayFavouriteUser(viewModel: FavouriteUserModel)
    fun displaySendTrack(viewModel: SendTrackModel)
    fun displayTranslateTagline(viewModel: TranslateTaglineModel)
}

interface ProfilePresenterContract : MvpPresenter<ProfileView> {
    fun loadProfile(request: ViewProfileRequest)
    fun sendTrack(request: TrackEventRequest)
    fun favouriteUser(request: FavouriteRequest)
    fun unfavouriteUser(request: UnfavouriteRequest)
    fun blockUser(request: BlockUserAction)
    fun translateTagline(request: TranslateRequest)
}

/** Another user's profile as the screen shows it. */
data class ProfileModel(
    val tagline: String,
    val photoUrl: String,
    val defaultPhotoUrl: String,
    val instagram: String,
    val twitter: String,
    val trustLevelAccountType: String,
    val trustLevelVerifiedPhotos: String,
    val trustLevelVerifiedPhotosIcon: ProfilePresenter.TrustLevelIconType,
    val trustLevelAge: String,
    val trustLevelAgeIcon: ProfilePresenter.TrustLevelIconType,
    val trustLevelEmail: String,
    val trustLevelEmailIcon: ProfilePresenter.TrustLevelIconType,
    val trustLevelTravelMode: String,
    val isInTravelMode: Boolean
)

/** How a load went; errorMessage "" when it worked. */
class ProfileLoadModel(val success: Boolean, val errorMessage: String)

/** A track (a short signal) one user sends another. */
class Track(val name: String, val title: String, val description: String, val action: String)

data class ViewProfileRequest(val otherUserId: Int, val latitude: Double, val longitude: Double)
data class TrackEventRequest(val otherUserId: Int, val trackName: String, val trackAction: String)
data class FavouriteRequest(val otherUserId: Int)
data class UnfavouriteRequest(val otherUserId: Int)
/**
 * deleteMessages becomes the third argument of the block call in ProfilePresenter.
 */
data class BlockUserAction(val otherUserId: Int, val deleteMessages: Boolean)
data class TranslateRequest(val originLanguage: String, val targetLanguage: String, val text: String)

/**
 * As ProfilePresenter fills them, errorMessage here and in the favourite models is never empty: a
 * missing or blank server message becomes the generic error text, even when success is true.
 */
class BlockUserModel(val success: Boolean, val errorMessage: String)
class FavouriteUserModel(val success: Boolean, val errorMessage: String)
class UnfavouriteUserModel(val success: Boolean, val errorMessage: String)
class SendTrackModel(val success: Boolean)
/**
 * originalText echoes the request text, so the view gets both texts; translatedText is "" when the
 * call fails.
 */
class TranslateTaglineModel(val success: Boolean, val translatedText: String, val originalText: String)

/** Bus event: the user blocked otherUserId. */
class BlockedUserEvent(val otherUserId: Int)

/**
 * Has the same fields as ProfilePhotoModels.Photo but is a separate type and not a data class.
 */
class PhotoModel(val id: String, val url: String)
