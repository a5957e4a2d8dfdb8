/*
 * Shows another user's profile and lets the viewer favourite them, send tracks to them, report or
 * block them, translate their tagline, or open their own account from it. Requests go out through
 * the ProfilePresenter held in presenter. Results come back through the ProfileView display
 * methods, each of which moves to the main dispatcher before touching views. The presenter is
 * attached and the profile loaded only when setUserVisibleHint reports the fragment as visible,
 * and the presenter is detached when it is hidden. Blocking, removing a track and translating past
 * the free limit are gated on SubscriptionsApplication, which shows upgrade dialogs to users who
 * are not subscribed.
 */
package com.drasario.kotlin.flow.profile

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.eightbitlab.rxbus.Bus
import com.google.android.material.snackbar.Snackbar
import com.drasario.AccountApplication
import com.drasario.AdvertisingApplication
import com.drasario.AppSettingsApplication
import com.drasario.kotlin.SubscriptionsApplication
import com.drasario.WapxApplication
import com.drasario.kotlin.flow.account.AccountActivity
import com.drasario.kotlin.flow.profilephoto.ProfilePhotoModels
import com.drasario.kotlin.flow.report.ReportActivity
import com.drasario.kotlin.flow.report.ReportModels
import com.drasario.kotlin.helpers.Tips
import com.drasario.kotlin.helpers.TranslationHelper
import com.drasario.kotlin.helpers.progressdialog.ProgressDialog
import com.drasario.kotlin.mvp.MvpFragment
import com.drasario.wapa.R
import kotlinx.android.synthetic.main.fragment_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.Locale

class ProfileFragment: MvpFragment<ProfileView, ProfilePresenterContract>(), ProfileView {

    companion object {
        // The three tracks offered by the track buttons, shared by all instances
        private var tracks: MutableList<Track> = mutableListOf()

        /**
         * Builds a fragment whose arguments carry the profile's user id and whether it was opened
         * from travel; the lazy fields below read them back.
         */
        fun newInstance(otherUserId: Int, isFromTravel: Boolean): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            args.putInt("key_otheruserid", otherUserId)
            args.putBoolean("from_travel", isFromTravel)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Falls back to -1 when there are no arguments or the key is missing; setUserVisibleHint
     * treats -1 as an error and shows clError instead of loading.
     */
    private val otherUserId: Int by lazy {
        return@lazy arguments?.getInt("key_otheruserid", -1) ?: -1
    }

    /**
     * Decides in setUserVisibleHint whether the saved travel location replaces the current
     * location in the profile request; false when absent.
     */
    private val isFromTravel: Boolean by lazy {
        return@lazy arguments?.getBoolean("from_travel", false) ?: false
    }

    /**
     * Created by blockUser on the subscribed path and dismissed in displayBlockUser once the
     * presenter replies.
     */
    private var progressDialog: ProgressDialog? = null
    private var presenter: ProfilePresenterContract = ProfilePresenter()

    /**
     * A subscribed user blocks at once, with true as the second BlockUserAction argument, behind a
     * non-cancellable progress dialog. Anyone else first sees an upgrade tip. Choosing not now, or
     * getting a null tip from Tips.buildTipDialog, blocks with false instead.
     */
    private fun blockUser(otherUserId: Int) {
        val subscriptions = SubscriptionsApplication
        if (subscriptions.isSubscribed()) {
            lifecycleActivity?.let {
                // Returning from let only skips creating a second progress dialog; the block
                // request below is still sent.
                if (progressDialog?.isShowing() == true) {
                    return@let
                }
                progressDialog = ProgressDialog(it).apply {
                    this.setMessage(getString(R.string.conversation_blocking_and_deleting_messages))
                }
                // Not cancellable, so it stays up until displayBlockUser dismisses it.
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
            presenter.blockUser(BlockUserAction(otherUserId, true))
        } else {
            lifecycleActivity?.let {
                if (subscriptions.isFreeTrialAvailable()) {
                    // isWapo picks between two resource texts. In both, the trial text has the
                    // free-trial price formatted in and is joined to the upgrade text with a dash.
                    val message = if (AppSettingsApplication.isWapo()) {
                        val upgradeText = getString(R.string.conversation_upgrade_to_delete_your_messages_when_block_him_free_trial)
                        val trialFormat = getString(R.string.general_upgrade_seven_day_free_trial_then_monthly)
                        val trialText = String.format(trialFormat, subscriptions.getFreeTrialPrice())
                        "$upgradeText - $trialText"
                    } else {
                        val upgradeText = getString(R.string.conversation_upgrade_to_delete_your_messages_when_block_her_free_trial)
                        val trialFormat = getString(R.string.general_upgrade_seven_day_free_trial_then_monthly)
                        val trialText = String.format(trialFormat, subscriptions.getFreeTrialPrice())
                        "$upgradeText - $trialText"
                    }

                    // The tip is looked up under this key; the branch without a free trial uses
                    // the same key.
                    val dialog: MaterialDialog? = Tips.buildTipDialog(it, "kTipBlockUserDeletesAllMessages", message, null, 5)
                    dialog?.let { tipDialog ->
                        tipDialog.positiveButton(R.string.general_upgrade_try_it_for_free, null, BlockUserTryItForFreeAction(it, this, otherUserId))
                    }
                    // Not now still blocks the user, only with false as the second argument.
                    dialog?.let { tipDialog ->
                        tipDialog.neutralButton(R.string.general_not_now, null) {
                            presenter.blockUser(BlockUserAction(otherUserId, false))
                        }
                    }
                    dialog?.let { tipDialog ->
                        tipDialog.negativeButton(R.string.general_upgrade_more_info, null, BlockUserMoreInfoAction(it, this, otherUserId))
                    }

                    // A null dialog means no tip will be shown, so the block goes ahead straight
                    // away without waiting for a button.
                    if (dialog != null) {
                        dialog.show()
                    } else {
                        presenter.blockUser(BlockUserAction(otherUserId, false))
                    }
                } else {
                    // Without a free trial, only the subscription price is formatted into the
                    // text, and the dialog offers not now and more info.
                    val message = if (AppSettingsApplication.isWapo()) {
                        val upgradeFormat = getString(R.string.conversation_upgrade_to_delete_your_messages_when_block_him)
                        String.format(upgradeFormat, subscriptions.getSubscriptionPrice())
                    } else {
                        val upgradeFormat = getString(R.string.conversation_upgrade_to_delete_your_messages_when_block_her)
                        String.format(upgradeFormat, subscriptions.getSubscriptionPrice())
                    }

                    val dialog: MaterialDialog? = Tips.buildTipDialog(it, "kTipBlockUserDeletesAllMessages", message, null, 5)
                    dialog?.let { tipDialog ->
                        tipDialog.negativeButton(R.string.general_not_now, null) {
                            presenter.blockUser(BlockUserAction(otherUserId, false))
                        }
                    }
                    dialog?.let { tipDialog ->
                        tipDialog.positiveButton(R.string.general_upgrade_more_info, null, BlockUserMoreInfoAction(it, this, otherUserId))
                    }

                    if (dialog != null) {
                        dialog.show()
                    } else {
                        presenter.blockUser(BlockUserAction(otherUserId, false))
                    }
                }
            }
        }

    }

    /**
     * Blank or whitespace-only taglines skip language detection entirely, so nothing
     * translation-related is set up for them.
     */
    private fun checkLanguageTranslate(profile: ProfileModel) {
        if (profile.tagline.isNotBlank()) {
            TranslationHelper.detectLanguage(profile.tagline, CheckLanguageTranslateCallback(this, profile))
        }
    }

    /**
     * Copies only id and url from each photo, keeping the order; an empty list gives an empty
     * list.
     */
    private fun toProfilePhotos(photos: List<PhotoModel>): List<ProfilePhotoModels.Photo> {
        val profilePhotos: MutableList<ProfilePhotoModels.Photo> = mutableListOf()
        for (p in photos) {
            profilePhotos.add(ProfilePhotoModels.Photo(p.id, p.url))
        }
        return profilePhotos
    }

    /**
     * With showTips, a tip dialog offers blocking or reporting; if Tips.buildTipDialog returns
     * null, neither is offered. Without showTips, the report screen opens directly. Nothing
     * happens while no activity is attached.
     */
    private fun handleReportUserRequest(otherUserId: Int, type: ReportModels.ReportType, showTips: Boolean) {
        lifecycleActivity?.let {
            if (showTips) {
                val message = getString(R.string.profile_if_you_are_having_a_serious_problem)
                Tips.buildTipDialog(it, "kKeyReportUserTip", message, null, null)?.apply {
                    this.negativeButton(R.string.profile_block_user, null) {
                        blockUser(otherUserId)
                    }
                    // ReportUserAction is handed showTips, the user id and the report type, along
                    // with the activity and this fragment.
                    this.positiveButton(R.string.profile_report_user, null, ReportUserAction(it, this@ProfileFragment, showTips, otherUserId, type))
                    this.show()
                }
            } else {
                startActivity(ReportActivity.newIntent(it, otherUserId, type))
            }
        }
    }

    /**
     * True when the displayed id equals the signed-in user's id; it drives which buttons are
     * enabled and which menu items are visible.
     */
    private fun isOwnProfile(otherUserId: Int): Boolean {
        return otherUserId == AccountApplication.getUserId()
    }

    /**
     * An empty value loads nothing, a value starting with http is fetched by Glide, and any other
     * value shows a local placeholder. Example: "private1" gives the private-photo placeholder,
     * while "abc" gives the generic one.
     */
    private fun loadAccountPhoto(value: String, defaultPhoto: String) {
        val photoPlaceholderId = if (value.length > 0 && value.startsWith("private")) {
            R.drawable.ic_profile_private_photo_placeholder
        } else {
            R.drawable.ic_profile_placeholder
        }

        if (!value.isEmpty()) {
            if (value.startsWith("http")) {
                // Both fallback loads are posted through this handler to the main thread's message
                // queue.
                val handler = Handler(Looper.getMainLooper())
                try {
                    // On a failed load the default photo is shown instead
                    Glide.with(this@ProfileFragment)
                            .load(value)
                            .listener(object: RequestListener<Drawable> {
                                // Returning false lets Glide continue its normal failure handling
                                // on the target. The posted load of defaultPhoto then replaces the
                                // image, and is skipped if the fragment no longer has a context.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    handler.post {
                                        context?.let {
                                            Glide.with(it)
                                                    .load(defaultPhoto)
                                                    .centerCrop()
                                                    .into(ivAccountPhoto)
                                        }
                                    }
                                    return false
                                }

                                // Returning false leaves Glide to set the drawable on
                                // ivAccountPhoto as usual.
                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    return false
                                }
                            })
                            .centerCrop()
                            .into(ivAccountPhoto)
                } catch (error: Exception) {
                    // If building the request throws, the private-photo placeholder is shown
                    // instead of the fetched photo.
                    handler.post {
                        Glide.with(this@ProfileFragment)
                                .load(R.drawable.ic_profile_private_photo_placeholder)
                                .centerCrop()
                                .into(ivAccountPhoto)
                    }
                }
            } else {
                Glide.with(this)
                        .load(photoPlaceholderId)
                        .centerCrop()
                        .into(ivAccountPhoto)
            }
        }
    }

    /**
     * Every track event is tied to the displayed user's id; the names used here are view, clear
     * and the three track names.
     */
    private fun sendTrackEvent(trackName: String, trackAction: String) {
        presenter.sendTrack(TrackEventRequest(otherUserId, trackName, trackAction))
    }

    /**
     * The selected state of ivIconFavourite stands for the current favourite state. A tap sends
     * the opposite request, and the state itself only changes on success in displayFavouriteUser
     * or displayUnfavouriteUser.
     */
    private fun setupFavouriteButton() {
        ivIconFavourite.setOnClickListener {
            if (ivIconFavourite.isSelected) {
                presenter.unfavouriteUser(UnfavouriteRequest(otherUserId))
            } else {
                presenter.favouriteUser(FavouriteRequest(otherUserId))
            }
            AdvertisingApplication.setUserInteracted(true)
        }
    }

    /**
     * Refills the shared list with exactly three tracks, so indexes 0 to 2 below are always
     * present. Example: a Spanish or Catalan locale with isWapo gives drink, molas and meetnow,
     * while an English locale without it gives drink, hot and movie.
     */
    private fun setupTrackButtons() {
        tracks.clear()
        // Name and action are the same word, so each button's event sends that word twice.
        tracks.add(Track("drink", getString(R.string.tracks_drink), getString(R.string.tracks_drink), "drink"))
        if (Locale.getDefault().language.startsWith("es") || Locale.getDefault().language.startsWith("ca")) {
            tracks.add(Track("molas", getString(R.string.tracks_molas), getString(R.string.tracks_molas), "molas"))
        } else {
            tracks.add(Track("hot", getString(R.string.tracks_hot), getString(R.string.tracks_hot), "hot"))
        }
        if (AppSettingsApplication.isWapo()) {
            tracks.add(Track("meetnow", getString(R.string.tracks_meetnow), getString(R.string.tracks_meetnow), "meetnow"))
        } else {
            tracks.add(Track("movie", getString(R.string.tracks_movie), getString(R.string.tracks_movie), "movie"))
        }

        tvTrackButtonOne.text = tracks[0].title
        tvTrackButtonTwo.text = tracks[1].title
        tvTrackButtonThree.text = tracks[2].title

        // Icons are set only while an activity is attached. The second and third icons follow the
        // track names chosen above rather than re-reading the locale or flag.
        lifecycleActivity?.let {
            if (AppSettingsApplication.isWapo()) {
                tvTrackButtonOne.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(it, R.drawable.profile_track_drink_wapo_button), null, null)
            } else {
                tvTrackButtonOne.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(it, R.drawable.profile_track_drink_wapa_button), null, null)
            }

            if (tracks[1].name == "molas") {
                tvTrackButtonTwo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(it, R.drawable.profile_track_molas_button), null, null)
            } else {
                tvTrackButtonTwo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(it, R.drawable.profile_track_hot_button), null, null)
            }

            if (tracks[2].name == "meetnow") {
                tvTrackButtonThree.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(it, R.drawable.profile_track_now_button), null, null)
            } else {
                tvTrackButtonThree.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(it, R.drawable.profile_track_movie_button), null, null)
            }
        }

        // The listeners read the shared list at tap time, so a later refill by another instance
        // changes what these buttons send.
        tvTrackButtonOne.setOnClickListener {
            sendTrackEvent(tracks[0].name, tracks[0].action)
        }

        tvTrackButtonTwo.setOnClickListener {
            sendTrackEvent(tracks[1].name, tracks[1].action)
        }

        tvTrackButtonThree.setOnClickListener {
            sendTrackEvent(tracks[2].name, tracks[2].action)
        }
    }

    /**
     * On the user's own profile, messaging, all three track buttons and favouriting are disabled.
     */
    private fun updateButtonsEnabled() {
        val isOwnProfile = this.isOwnProfile(otherUserId)
        ivButtonSendMessage.isEnabled = !isOwnProfile
        tvTrackButtonOne.isEnabled = !isOwnProfile
        tvTrackButtonTwo.isEnabled = !isOwnProfile
        tvTrackButtonThree.isEnabled = !isOwnProfile
        ivIconFavourite.isEnabled = !isOwnProfile
    }

    private fun bindSocialLinks(profile: ProfileModel) {
        if (profile.instagram.isNotEmpty()) {
            tvInstagram.text = profile.instagram
            tvInstagram.visibility = View.VISIBLE
            tvInstagram.setOnClickListener {
                val url = "http://instagram.com/" + profile.instagram.trim().replace("@", "")
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            }
        }

        if (profile.twitter.isNotEmpty()) {
            tvTwitter.text = profile.twitter
            tvTwitter.visibility = View.VISIBLE
            tvTwitter.setOnClickListener {
                val url = "http://m.twitter.com/" + profile.twitter.trim().replace("@", "")
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            }
        }
    }

    /**
     * Each trust line is hidden when its text is empty, and otherwise shown with a checkmark, or
     * with a cross for a CROSS icon type. The account type line always uses a checkmark. The
     * travel mode line follows isInTravelMode rather than its text and always uses a cross.
     * Drawables are loaded from the application context, not the fragment.
     */
    private fun bindTrustLevels(profile: ProfileModel) {
        val contextToLoadDrawable = WapxApplication.context()

        if (profile.trustLevelAccountType.isEmpty()) {
            tvTrustLevelAccountType.visibility = View.GONE
        } else {
            tvTrustLevelAccountType.visibility = View.VISIBLE
            tvTrustLevelAccountType.text = profile.trustLevelAccountType
            tvTrustLevelAccountType.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_checkmark_icon), null, null, null)
        }

        if (profile.trustLevelVerifiedPhotos.isEmpty()) {
            tvTrustLevelVerifiedPhotos.visibility = View.GONE
        } else {
            tvTrustLevelVerifiedPhotos.visibility = View.VISIBLE
            tvTrustLevelVerifiedPhotos.text = profile.trustLevelVerifiedPhotos
            if (profile.trustLevelVerifiedPhotosIcon === ProfilePresenter.TrustLevelIconType.CROSS) {
                tvTrustLevelVerifiedPhotos.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_cross_icon), null, null, null)
            } else {
                tvTrustLevelVerifiedPhotos.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_checkmark_icon), null, null, null)
            }
        }

        if (profile.trustLevelAge.isEmpty()) {
            tvTrustLevelAge.visibility = View.GONE
        } else {
            tvTrustLevelAge.visibility = View.VISIBLE
            tvTrustLevelAge.text = profile.trustLevelAge
            if (profile.trustLevelAgeIcon === ProfilePresenter.TrustLevelIconType.CROSS) {
                tvTrustLevelAge.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_cross_icon), null, null, null)
            } else {
                tvTrustLevelAge.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_checkmark_icon), null, null, null)
            }
        }

        if (profile.trustLevelEmail.isEmpty()) {
            tvTrustLevelEmail.visibility = View.GONE
        } else {
            tvTrustLevelEmail.visibility = View.VISIBLE
            tvTrustLevelEmail.text = profile.trustLevelEmail
            if (profile.trustLevelEmailIcon === ProfilePresenter.TrustLevelIconType.CROSS) {
                tvTrustLevelEmail.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_cross_icon), null, null, null)
            } else {
                tvTrustLevelEmail.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_checkmark_icon), null, null, null)
            }
        }

        if (!profile.isInTravelMode) {
            tvTrustLevelTravelMode.visibility = View.GONE
        } else {
            tvTrustLevelTravelMode.visibility = View.VISIBLE
            tvTrustLevelTravelMode.text = profile.trustLevelTravelMode
            tvTrustLevelTravelMode.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(contextToLoadDrawable, R.drawable.profile_trustlevel_cross_icon), null, null, null)
        }
    }

    /**
     * The activity is captured before launching, so the toast and finish use that same activity.
     */
    override fun displayBlockUser(viewModel: BlockUserModel) {
        lifecycleActivity?.let {
            GlobalScope.launch(Dispatchers.Main) {
                // The progress dialog from blockUser is dismissed on success and failure alike.
                progressDialog?.dismiss()
                if (viewModel.success) {
                    Toast.makeText(it, getString(R.string.profile_blocked), Toast.LENGTH_SHORT).apply {
                        this.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                    }.show()
                    // On success, the block is broadcast on the Bus with the user id, and then the
                    // hosting activity is finished.
                    Bus.send(BlockedUserEvent(otherUserId))
                    AdvertisingApplication.setUserInteracted(true)
                    it.finish()
                } else {
                    Toast.makeText(it, viewModel.errorMessage, Toast.LENGTH_SHORT).apply {
                        this.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                    }.show()
                }
            }
        }
    }

    override fun displayUnfavouriteUser(viewModel: UnfavouriteUserModel) {
        lifecycleActivity?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (viewModel.success) {
                    // The synthetic view lookup needs the fragment's view, so the state only
                    // changes while the view exists.
                    if (view != null) ivIconFavourite.isSelected = false
                } else {
                    Toast.makeText(it, viewModel.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Public so CheckLanguageTranslateListener can send translation requests through the same
     * presenter.
     */
    public override fun getPresenter(): ProfilePresenterContract = presenter

    /**
     * A null profile, or one that arrives once the view is gone, leaves the screen untouched.
     */
    override fun displayLoadProfile(profile: ProfileModel?, loadModel: ProfileLoadModel?) {
        // Binding runs on the main dispatcher whatever thread the presenter replies on.
        GlobalScope.launch(Dispatchers.Main) {
            if (profile != null && view != null) {
                loadAccountPhoto(profile.photoUrl, profile.defaultPhotoUrl)
                bindSocialLinks(profile)
                // Language detection starts on every load; its callback gets this fragment and the
                // profile.
                checkLanguageTranslate(profile)
                bindTrustLevels(profile)
            }
        }
    }

    override fun displayFavouriteUser(viewModel: FavouriteUserModel) {
        lifecycleActivity?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (viewModel.success) {
                    if (view != null) ivIconFavourite.isSelected = true
                } else {
                    Toast.makeText(it, viewModel.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this instance, and with it presenter and progressDialog, across
        // configuration changes. setHasOptionsMenu makes onCreateOptionsMenu run.
        setHasOptionsMenu(true)
        retainInstance = true
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_profile, menu)

        // Report, block and remove-track show only on other users' profiles; edit shows only on
        // one's own.
        val menuReportUser = menu.findItem(R.id.menu_report_user)
        menuReportUser.isVisible = !this.isOwnProfile(otherUserId)

        val menuBlockUser = menu.findItem(R.id.menu_block_user)
        menuBlockUser.isVisible = !this.isOwnProfile(otherUserId)

        val menuRemoveTrack = menu.findItem(R.id.menu_remove_track)
        menuRemoveTrack.isVisible = !this.isOwnProfile(otherUserId)

        val menuEdit = menu.findItem(R.id.menu_edit)
        menuEdit.isVisible = this.isOwnProfile(otherUserId)

        // Under isWapa the fake report item gets a different title; otherwise the title from the
        // menu resource stays.
        if (AppSettingsApplication.isWapa()) {
            val menuItemReportUserFake = menu.findItem(R.id.menu_report_user_fake)
            menuItemReportUserFake.title = getString(R.string.profile_report_user_fake_man)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Clears the parent container of all its children before the view is destroyed.
     */
    override fun onDestroyView() {
        val view: View? = view

        if (view != null) {
            val parent = view.parent as ViewGroup?
            parent?.removeAllViews()
        }

        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Subscribed users get a snackbar and a clear track event at once. Others get an
            // upgrade dialog, free-trial or priced, built the same way as in
            // CheckLanguageTranslateListener.
            R.id.menu_remove_track -> {
                val subscriptions = SubscriptionsApplication

                if (subscriptions.isSubscribed()) {
                    Snackbar.make(clProfile, R.string.profile_track_removed, Snackbar.LENGTH_SHORT).show()
                    sendTrackEvent("clear", "clear")
                } else {
                    val activity = lifecycleActivity
                    if (activity != null) {
                        if (subscriptions.isFreeTrialAvailable()) {
                            val mdDialog = MaterialDialog(activity)
                            var tipSnack = getString(R.string.profile_upgrade_to_remove_the_track_you_free_trial)
                            val trialText = getString(R.string.general_upgrade_seven_day_free_trial_then_monthly)
                            tipSnack = tipSnack + " - " + String.format(trialText, subscriptions.getFreeTrialPrice())
                            mdDialog.message(null, tipSnack)
                            mdDialog.neutralButton(R.string.general_not_now)
                            mdDialog.negativeButton(R.string.general_upgrade_more_info, null, UpgradeMoreInfoAction(activity, this))
                            mdDialog.positiveButton(R.string.general_upgrade_try_it_for_free, null, UpgradeTryItAction(activity, this))
                            mdDialog.show()
                        } else {
                            val mdDialog = MaterialDialog(activity)
                            val tipSnack = getString(R.string.profile_upgrade_to_remove_the_track_you)
                            mdDialog.message(null, String.format(tipSnack, subscriptions.getSubscriptionPrice()))
                            mdDialog.negativeButton(R.string.general_not_now)
                            mdDialog.positiveButton(R.string.general_upgrade_more_info, null, UpgradeMoreInfoAction(activity, this))
                            mdDialog.show()
                        }
                    }
                }
            }
            // Blocking is confirmed first; yes leads into blockUser, which applies the
            // subscription check.
            R.id.menu_block_user -> {
                lifecycleActivity?.let {
                    MaterialDialog(it).apply {
                        message(R.string.profile_are_you_sure_you_want_to_block)
                        negativeButton(R.string.general_no, null, null)
                        positiveButton(R.string.general_yes, null) {
                            blockUser(otherUserId)
                        }
                    }.show()
                }
            }
            // showTips is false only for offensive photo, my photos and my old profile, which open
            // ReportActivity directly.
            R.id.menu_report_user_fake -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.FAKE, true)
            }
            R.id.menu_report_user_abusive -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.ABUSIVE, true)
            }
            R.id.menu_report_user_offensive_photo -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.OFFENSIVE_PHOTO, false)
            }
            R.id.menu_report_user_drugs -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.DRUGS, true)
            }
            R.id.menu_report_user_underage -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.UNDERAGE, true)
            }
            R.id.menu_report_user_escort -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.ESCORT, true)
            }
            R.id.menu_report_user_my_photos -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.MY_PHOTOS, false)
            }
            R.id.menu_report_user_my_old_profile -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.MY_OLD_PROFILE, false)
            }
            R.id.menu_report_user_other -> {
                handleReportUserRequest(otherUserId, ReportModels.ReportType.OTHER, true)
            }
            R.id.menu_edit -> {
                val context = WapxApplication.context()
                startActivity(Intent(context, AccountActivity::class.java))
            }
        }
        // Every item, handled or not, is reported as consumed.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The track buttons are labelled and wired before updateButtonsEnabled disables them on
        // one's own profile.
        setupTrackButtons()
        updateButtonsEnabled()
        setupFavouriteButton()
    }

    override fun displaySendTrack(viewModel: SendTrackModel) {
        GlobalScope.launch(Dispatchers.Main) {
            // Only a successful send shows feedback; a failure, or a reply once the view is gone, is silent.
            if (lifecycleActivity != null && view != null) {
                if (viewModel.success) {
                    Snackbar.make(clProfile, R.string.profile_sent_exclamation, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * On success, the translation is shown in quotes, with an option to open the translation
     * website using the user's language and the encoded original text. On failure, a generic error
     * with a fixed suffix is shown.
     */
    override fun displayTranslateTagline(viewModel: TranslateTaglineModel) {
        lifecycleActivity?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (viewModel.success) {
                    MaterialDialog(it).apply {
                        this.message(null, "\"" + viewModel.translatedText + "\"")
                        this.negativeButton(R.string.conversation_go_to_google_translate, null) {
                            // URLEncoder uses form encoding, so spaces in the original text become
                            // +.
                            val url = "https://translate.google.com/#auto/" + AccountApplication.getLanguage() + "/" + URLEncoder.encode(viewModel.originalText, "utf-8")
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(i)
                        }
                        this.positiveButton(R.string.conversation_done)
                    }.show()
                } else {
                    MaterialDialog(it).apply {
                        this.message(null, getString(R.string.general_error_try_again_later) + ". x591")
                        this.positiveButton(R.string.general_ok_caps)
                    }.show()
                }
            }
        }
    }

    /**
     * Runs each time visibility changes. Becoming visible attaches the presenter and, for a valid
     * id, loads the profile, counts a profile view and sends a view track event. Becoming hidden
     * detaches the presenter.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            // The presenter is attached before any request below is sent.
            presenter.attachView(this)

            if (otherUserId != -1) {
                val account = AccountApplication
                var latitude = account.getLocation().first
                var longitude = account.getLocation().second

                // When opened from travel, the saved travel location replaces the current one if
                // present; a null travel location keeps the current coordinates.
                if (isFromTravel) {
                    val position = account.getTravelLocation()
                    if (position != null) {
                        latitude = position.first
                        longitude = position.second
                    }
                }

                presenter.loadProfile(ViewProfileRequest(otherUserId, latitude, longitude))
                AdvertisingApplication.onProfileViewed()
                sendTrackEvent("view", "view")
            } else {
                clProfile.visibility = View.GONE
                clError.visibility = View.VISIBLE
            }
        } else {
            presenter.detachView()
        }
    }

}
