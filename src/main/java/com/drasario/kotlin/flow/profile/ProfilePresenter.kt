/*
 * Turns each profile action into one AzureFunctionsGeneralNetworker call, and each answer into a
 * model for the attached view. A missing answer or success false counts as failure. Null fields of
 * a loaded profile become empty strings. The view is read inside each callback, so answers that
 * arrive after detach are dropped. A successful translation is still counted even then.
 */
package com.drasario.kotlin.flow.profile

import com.drasario.WapxApplication
import com.drasario.kotlin.SubscriptionsApplication
import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.kotlin.mvp.BaseMvpPresenter
import com.drasario.wapa.R

class ProfilePresenter : BaseMvpPresenter<ProfileView>(), ProfilePresenterContract {

    enum class TrustLevelIconType {
        CHECKMARK, CROSS
    }

    /**
     * Resolves resource strings through the application context, so the presenter needs no
     * activity.
     */
    private fun string(id: Int): String = WapxApplication.context().getString(id)

    private fun icon(verified: Boolean) = if (verified) TrustLevelIconType.CHECKMARK else TrustLevelIconType.CROSS

    // Trust levels: the account type as given, each check with its yes/no text and icon.
    override fun loadProfile(request: ViewProfileRequest) {
        AzureFunctionsGeneralNetworker.viewProfile(request) { answer ->
            if (answer == null || !answer.success) {
                // A null answer gets the generic text. A failed answer gets its own message as
                // given, even when that message is empty, which differs from errorText.
                view?.displayLoadProfile(null, ProfileLoadModel(false, answer?.errorMessage ?: string(R.string.general_error_try_again_later)))
                // Returns from the lambda only, so no profile is built from a failed answer.
                return@viewProfile
            }
            // The order must match ProfileModel's parameters. For example, verifiedPhotos true
            // gives the verified text with CHECKMARK, and false gives the not-verified text with
            // CROSS. The travel-mode text is the same either way; only isInTravelMode carries the
            // flag.
            val profile = ProfileModel(
                answer.tagline ?: "", answer.photoUrl ?: "", answer.defaultPhotoUrl ?: "", answer.instagram ?: "", answer.twitter ?: "",
                answer.accountType ?: "",
                string(if (answer.verifiedPhotos) R.string.profile_trust_photos_verified else R.string.profile_trust_photos_not_verified),
                icon(answer.verifiedPhotos),
                string(if (answer.ageVerified) R.string.profile_trust_age_verified else R.string.profile_trust_age_not_verified),
                icon(answer.ageVerified),
                string(if (answer.emailVerified) R.string.profile_trust_email_verified else R.string.profile_trust_email_not_verified),
                icon(answer.emailVerified),
                string(R.string.profile_trust_travel_mode),
                answer.inTravelMode)
            view?.displayLoadProfile(profile, ProfileLoadModel(true, ""))
        }
    }

    override fun sendTrack(request: TrackEventRequest) {
        AzureFunctionsGeneralNetworker.sendTrack(request) { answer ->
            view?.displaySendTrack(SendTrackModel(answer?.success == true))
        }
    }

    override fun favouriteUser(request: FavouriteRequest) {
        // The path picks the server action; false fills the flag that blockUser uses for
        // deleteMessages.
        AzureFunctionsGeneralNetworker.userAction("profile/favourite", request.otherUserId, false) { answer ->
            view?.displayFavouriteUser(FavouriteUserModel(answer?.success == true, errorText(answer)))
        }
    }

    override fun unfavouriteUser(request: UnfavouriteRequest) {
        AzureFunctionsGeneralNetworker.userAction("profile/unfavourite", request.otherUserId, false) { answer ->
            view?.displayUnfavouriteUser(UnfavouriteUserModel(answer?.success == true, errorText(answer)))
        }
    }

    override fun blockUser(request: BlockUserAction) {
        AzureFunctionsGeneralNetworker.userAction("profile/block", request.otherUserId, request.deleteMessages) { answer ->
            view?.displayBlockUser(BlockUserModel(answer?.success == true, errorText(answer)))
        }
    }

    // A translation done counts against the free ones.
    override fun translateTagline(request: TranslateRequest) {
        AzureFunctionsGeneralNetworker.translate(request) { answer ->
            if (answer?.success == true) {
                // Counted before the view is checked, so the count rises even when the screen is
                // already gone.
                SubscriptionsApplication.countTranslation()
            }
            view?.displayTranslateTagline(TranslateTaglineModel(answer?.success == true, answer?.translatedText ?: "", request.text))
        }
    }

    /**
     * A null answer, a null message or "" all give the generic text: errorMessage "" with success
     * false shows the try-again-later string.
     */
    private fun errorText(answer: AzureFunctionsGeneralNetworker.SuccessAnswer?): String =
        answer?.errorMessage?.takeIf { it.isNotEmpty() } ?: string(R.string.general_error_try_again_later)
}
