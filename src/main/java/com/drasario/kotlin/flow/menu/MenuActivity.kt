/*
 * Runs the main screen: a side drawer with an account header and items that swap fragments into
 * flContent, plus toolbar badges for unread messages and tracks. onCreate builds the layout, sets
 * up location (which builds the drawer at once when permission is held, or from the permission
 * result otherwise), configures the rating prompt, refreshes the account and subscribes to bus
 * events that lock the drawer, update badges or react to a ban or a deleted account. The
 * identifier of the last chosen drawer item is kept under one PrimitiveDataStorage key;
 * setupDrawer reads it to restore the screen, and onCreateOptionsMenu reads it to decide whether
 * the toolbar menu appears at all. onResume redirects a banned user, asks for the PIN or shows the
 * FFA dialog, in that order of priority; the presenter drives that dialog's countdown and
 * dismissal through setFfaProgress and hideFfaDialog.
 */
package com.drasario.kotlin.flow.menu

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile
import com.vorlonsoft.android.rate.AppRate
import com.vorlonsoft.android.rate.StoreType
import com.vorlonsoft.android.rate.Time
import com.drasario.wapa.R
import com.drasario.AccountApplication
import com.drasario.AdvertisingApplication
import com.drasario.AppSettingsApplication
import com.drasario.kotlin.PollingApplication
import com.drasario.WapxApplication
import com.drasario.kotlin.data.AzureQueueNetworker
import com.drasario.kotlin.data.datasource.PinDataStore
import com.drasario.kotlin.flow.account.AccountActivity
import com.drasario.kotlin.flow.account.AccountFragment
import com.drasario.kotlin.flow.account.AccountModels
import com.drasario.kotlin.flow.banned.BannedActivity
import com.drasario.kotlin.flow.banned.BannedModels
import com.drasario.kotlin.flow.chats.ChatsActivity
import com.drasario.kotlin.flow.donotdisturb.DoNotDisturbFragment
import com.drasario.kotlin.flow.entrance.EntranceActivity
import com.drasario.kotlin.flow.locktheapp.LockTheAppFragment
import com.drasario.kotlin.flow.pin.PinActivity
import com.drasario.kotlin.flow.pin.PinModels
import com.drasario.kotlin.flow.settings.SettingsActivity
import com.drasario.kotlin.flow.support.SupportFragment
import com.drasario.kotlin.flow.tracks.TracksActivity
import com.drasario.kotlin.flow.upgrade.UpgradeFragment
import com.drasario.kotlin.flow.users.LocationSource
import com.drasario.kotlin.flow.users.UsersFragment
import com.drasario.kotlin.flow.videoVerification.walkthrough.VideoVerificationWalkthroughActivity
import com.drasario.kotlin.flow.videoVerification.walkthrough.VideoVerificationWalkthroughModels
import com.drasario.kotlin.helpers.BaseLocationObserver
import com.drasario.kotlin.helpers.GlideApp
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.helpers.GlideDrawerImageLoader
import com.mikepenz.materialdrawer.util.DrawerImageLoader
import timber.log.Timber
import com.drasario.kotlin.mvp.BaseMvpActivity

import java.util.Date

import kotlinx.android.synthetic.main.activity_menu.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * As MenuView it receives presenter callbacks (displayLoadAccount, hideFfaDialog, setFfaProgress);
 * as LocationSource it hands out locationObserver.
 */
class MenuActivity : BaseMvpActivity<MenuView, MenuPresenterApi>(), MenuView, LocationSource {

    companion object {
        /** Where the account photos are stored (a setting, so tests point it at this machine). */
        var photoStorageUrl = "https://photostorage.example/"
    }

    /**
     * Null until setupDrawer runs, which may be after the permission result, so every use goes
     * through a safe call and lockDrawer/unlockDrawer do nothing before then.
     */
    private var drawer: Drawer? = null
    /**
     * Created together with accountHeader in setupDrawer; updateAccountHeader returns early while
     * either is still null.
     */
    private var userProfile: ProfileDrawerItem? = null
    private var accountHeader: AccountHeader? = null
    /**
     * Bound only when onCreateOptionsMenu inflates the users menu; until then updateMessagesBadge
     * changes nothing.
     */
    private var inboxBadge: TextView? = null
    /**
     * Bound the same way as inboxBadge, from the tracks action view.
     */
    private var tracksBadge: TextView? = null
    /**
     * Assigned in initLocation during onCreate; fetchLocation and locationObserver read it, so
     * neither may run before onCreate.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Time of the last account load delivered to displayLoadAccount; refreshAccount skips a new
     * load while it is under five minutes old.
     */
    private var lastAccountRefresh: Date? = null

    /**
     * Created on the first showFfaDialog call and kept for reuse; onDestroy dismisses it.
     */
    private var ffaDialog: Dialog? = null
    /**
     * Rebound from the dialog on every showFfaDialog call so setFfaProgress always targets the
     * current view.
     */
    private var ffaProgress: ProgressBar? = null

    /**
     * Each read builds a new BaseLocationObserver over the shared client.
     */
    override val locationObserver: io.reactivex.Observable<Location>
        get() = BaseLocationObserver(fusedLocationClient)

    /**
     * Created with the activity and handed to the base class through getPresenter.
     */
    private val presenter: MenuPresenterApi = MenuPresenter()

    override fun getPresenter(): MenuPresenterApi = presenter

    /**
     * Stores the device's last known location, then geocodes the stored location to a country code
     * and city and sends both to the backend.
     */
    private fun fetchLocation() {
        fusedLocationClient
            .lastLocation
            .addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    // A null location leaves the stored one unchanged; geocoding below still runs,
                    // on whatever AccountApplication.getLocation() returns.
                    if (location != null) {
                        AccountApplication.updateUserLocation(location)
                    }

                    val geocoder = Geocoder(this@MenuActivity)
                    // Geocoding blocks on the network, so it runs off the main thread.
                    GlobalScope.launch(Dispatchers.IO) { try {
                        // Asks for at most one address; only the first entry is read.
                        val addresses = geocoder.getFromLocation(
                            AccountApplication.getLocation().first,
                            AccountApplication.getLocation().second,
                            1
                        )
                        // An empty address list makes this index throw, so the catch below logs it
                        // and neither the country code nor the backend call happen.
                        val countryCode = addresses[0].countryCode
                        AccountApplication.updateCountryCode(countryCode)

                        // City falls back from locality to subAdminArea to an empty string, so the
                        // backend always gets a non-null city.
                        val city = if (addresses[0].locality != null) {
                            addresses[0].locality
                        } else if (addresses[0].subAdminArea != null) {
                            addresses[0].subAdminArea
                        } else {
                            ""
                        }

                        // The completion callback is empty, so the outcome of the send is not
                        // observed here.
                        AzureQueueNetworker.sendLocation(
                            city,
                            addresses[0].countryName,
                            addresses[0].countryCode
                        ) { }
                    } catch (e: Exception) {
                        Timber.e("Error processing location into an address: ${e.message}")
                    } }
                }
            })
    }

    /**
     * Runs when an AccountDeleted event arrives on the bus. With an account, the stored data is
     * cleared and the entrance screen opened only after the user confirms the dialog; without one,
     * both happen at once and the account screen opens instead.
     */
    private fun checkAccountStatus() {
        if (AccountApplication.hasAccount()) {
            val dlg = MaterialDialog(this)
            dlg.show {
                message(R.string.menu_it_looks_like_your_profile_was_deleted)

                positiveButton(R.string.general_ok_caps) {
                    AccountApplication.clearAccount()
                    finish()
                    val intent = Intent(this@MenuActivity, EntranceActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK empties the existing back stack, so Back
                    // cannot return to this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        } else {
            AccountApplication.clearAccount()
            finish()
            // The application context is used here; the NEW_TASK flag set next allows starting an
            // activity from it.
            val intent = Intent(WapxApplication.context(), AccountActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Bus-driven counterpart of the ban check in onResume; a status with isBanned false is
     * ignored.
     */
    private fun handleBanned(bannedResult: BannedModels.BanStatus) {
        if (bannedResult.isBanned) {
            finish()
            val intent = BannedActivity.newIntent(
                bannedResult.reason,
                bannedResult.message,
                bannedResult.expiryDate,
                bannedResult.banId
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Throttles account loads: a logged-in user with a non-blank name is reloaded only if the last
     * load was five minutes or more ago. A load at 4 minutes (240000 ms) returns early; at 6
     * minutes (360000 ms) it reloads. A blank name or no earlier load always reloads; a logged-out
     * user never does.
     */
    private fun refreshAccount() {
        if (AccountApplication.isLoggedIn()) {
            if (!AccountApplication.userName().isBlank() && lastAccountRefresh != null) {
                val timeDiff = Date().time - (lastAccountRefresh as Date).time

                if (timeDiff < 300_000) { // 5 minutes
                    return
                }
            }

            // The result comes back through displayLoadAccount, which sets lastAccountRefresh.
            presenter.loadAccount(MenuModels.LoadAccountRequest())
        }
    }

    /**
     * Keeps the drawer closed and hides the toolbar toggle; unlockDrawer undoes both.
     */
    private fun lockDrawer() {
        drawer?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawer?.actionBarDrawerToggle?.isDrawerIndicatorEnabled = false
    }


    /**
     * At zero the badge is hidden (GONE, taking no space), though its text is still set to "0".
     */
    private fun updateMessagesBadge() {
        inboxBadge?.visibility =
            if (PollingApplication.unreadMessagesCount() == 0) View.GONE else View.VISIBLE
        inboxBadge?.text = "${PollingApplication.unreadMessagesCount()}"
    }

    /**
     * Stores the identifier before invalidateOptionsMenu so the rebuilt options menu reads the new
     * value. Choosing 1003 stores 1003, and onCreateOptionsMenu then shows no toolbar items.
     */
    private fun showDrawerItem(identifier: Long) {
        PrimitiveDataStorage.putInt(
            "kStateLastSelectedDrawerPosition20181124",
            identifier.toInt()
        )
        invalidateOptionsMenu()

        // Identifiers 1002 to 1006 match the drawer items built in setupDrawer; 1001 comes from a
        // tap on the header profile. Each branch replaces the single fragment in flContent.
        when (identifier) {
            1001L -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.flContent, AccountFragment())
                transaction.commit()

                // The title depends on whether a profile exists yet.
                this.title = if (AccountApplication.hasProfile()) getString(R.string.account_profile) else
                    getString(R.string.account_create_profile)
            }
            1002L -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.flContent, UsersFragment())
                transaction.commit()

                // The users list shows an empty title.
                title = ""
            }
            1003L -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.flContent, LockTheAppFragment())
                transaction.commit()

                title = applicationContext.resources.getString(R.string.menu_lock_the_app)
            }
            1004L -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.flContent, DoNotDisturbFragment())
                transaction.commit()

                title = applicationContext.resources.getString(R.string.menu_do_not_disturb)
            }
            1005L -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.flContent, SupportFragment())
                transaction.commit()

                title = applicationContext.resources.getString(R.string.menu_support)
            }
            1006L -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.flContent, UpgradeFragment())
                transaction.commit()

                title = applicationContext.resources.getString(R.string.upgrade_premium_features)
            }
            else -> Timber.e("Error. Impossible drawer item chosen. Index: $identifier")
        }
    }

    /**
     * Configures the rating prompt, registers this launch with monitor(), then shows the dialog
     * only if the library's conditions are met.
     */
    private fun showAppRater() {
        // Configure the app rating prompt
        val rater = AppRate.with(this)

        rater.setShowLaterButton(true)
        rater.setInstallDays(2)
        rater.setStoreType(StoreType.GOOGLEPLAY)
        rater.setTimeToWait(Time.DAY, 10.toShort())
        rater.setLaunchTimes(10.toByte())
        rater.setRemindTimeToWait(Time.DAY, 30.toShort())
        rater.setRemindLaunchesNumber(30.toByte())
        rater.setSelectedAppLaunches(4.toByte())
        rater.setShowNeverButton(true)
        rater.set365DayPeriodMaxNumberDialogLaunchTimes(3.toShort())
        rater.setVersionCodeCheck(true)
        rater.setVersionNameCheck(true)
        rater.setDebug(false)
        rater.setCancelable(true)
        rater.setTitle(R.string.rater_title)
        rater.setTextLater(R.string.rater_not_now)
        rater.setTextNever(R.string.rater_never)
        rater.setTextRateNow(R.string.rater_rate_now)

        // The app name is filled into the message string's format placeholder.
        val rater_message = getString(R.string.rater_message)
        rater.setMessage(
            java.lang.String.format(
                rater_message,
                AppSettingsApplication.getAppName()
            )
        )

        rater.monitor()

        val appRate = AppRate.with(this)
        // When the store type is Google Play, the prompt also depends on shouldShowRateDialog(). Any other value
        // shows it unconditionally.
        if (appRate.storeType == StoreType.GOOGLEPLAY) {
            if (AppSettingsApplication.shouldShowRateDialog()) {
                AppRate.showRateDialogIfMeetsConditions(this)
            }
        } else {
            AppRate.showRateDialogIfMeetsConditions(this)
        }
    }

    /**
     * Pushes the name, photo and prison state into the drawer header. Until setupDrawer has built
     * the header it returns at once, so data loaded earlier is not shown until the next call.
     */
    private fun updateAccountHeader(userName: String, pictureId: String, inPrison: Boolean) {
        if (userProfile == null || accountHeader == null) {
            return
        }

        val userProfile = this.userProfile!!
        val accountHeader = this.accountHeader!!

        // A blank name falls back to the user id, shown as "ID: <id>".
        userProfile.withName(if (userName.isBlank()) "ID: ${AccountApplication.getUserId()}" else userName)

        // An empty picture id leaves the current icon and background as they are, which is
        // ic_no_photo right after setupDrawer.
        if (pictureId.length > 0) {
            val pictureUrl =
                "${photoStorageUrl}photoslarge/$pictureId.jpg"
            userProfile.withIcon(pictureUrl)
            // The photo URL becomes the header background, the overlay is dimmed to 0.9 alpha, and
            // Glide loads the same URL into the background view.
            accountHeader.setHeaderBackground(userProfile.icon)
            val overlay = accountHeader.view.findViewById<View>(R.id.overlayView)
            overlay.alpha = 0.9F
            val ivBackground: View =
                accountHeader.view.findViewById(R.id.material_drawer_account_header_background)
            ivBackground.visibility = View.VISIBLE
            val requestBuilder = Glide
                .with(WapxApplication.context())
                .load(pictureUrl)
                .apply(
                    RequestOptions()
                )

            requestBuilder.into(
                accountHeader.view.findViewById<ImageView>(R.id.material_drawer_account_header_background)
            )
        }

        // Both branches set the lock indicator and the profile image alpha, so switching between
        // states resets both. INVISIBLE keeps the indicator's layout space, unlike GONE.
        if (inPrison) {
            val prisonBadge = accountHeader.view.findViewById<ImageView>(R.id.lock_indicator)
            prisonBadge.visibility = View.VISIBLE

            val ivProfile: View =
                accountHeader.view.findViewById(R.id.material_drawer_account_header_current)
            ivProfile.alpha = 0.3F
        } else {
            val prisonBadge = accountHeader.view.findViewById<ImageView>(R.id.lock_indicator)
            prisonBadge.visibility = View.INVISIBLE

            val ivProfile: View =
                accountHeader.view.findViewById(R.id.material_drawer_account_header_current)
            ivProfile.alpha = 1.0F
        }

        // Applies the changed name and icon to the header.
        accountHeader.updateProfile(userProfile)
        // The listener is rebuilt on every call with the current values, so it never holds those
        // of an earlier update.
        val clBigMama = accountHeader.view.findViewById<View>(R.id.big_mama)
        clBigMama.setOnClickListener(
            BigMamaClickListener(
                userProfile,
                this,
                userName,
                pictureId,
                inPrison
            )
        )
    }

    /**
     * The client is assigned before fetchLocation needs it. The drawer is built here only when
     * permission is already held; otherwise onRequestPermissionsResult builds it.
     */
    private fun initLocation(savedInstanceState: Bundle?) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        if (AppSettingsApplication.hasLocationPermission()) {
            fetchLocation()
            setupDrawer(savedInstanceState)
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Builds the account header and the drawer, then restores the last chosen item. It runs either
     * from initLocation or, with a null bundle, from the permission result.
     */
    private fun setupDrawer(savedInstanceState: Bundle?) {
        // URL icons (the header photo) need an image loader
        DrawerImageLoader.init(GlideDrawerImageLoader)
        // Placeholder profile with identifier 1, no name and the no-photo icon, until
        // updateAccountHeader fills it in.
        userProfile = ProfileDrawerItem()
        userProfile!!
            .withIdentifier(1L)
            .withName("")
            .withIcon(R.drawable.ic_no_photo)

        val accountHeaderBuilder = AccountHeaderBuilder()
        accountHeaderBuilder.withActivity(this)
        accountHeaderBuilder.addProfiles(userProfile)
        accountHeaderBuilder.withOnAccountHeaderListener(
            object : AccountHeader.OnAccountHeaderListener {
                override fun onProfileChanged(
                    view: View,
                    profile: IProfile<Any>,
                    currentProfile: Boolean
                ): Boolean {
                    // A tap on the header profile opens the account fragment (1001) and returns
                    // false, leaving the drawer's own handling in place.
                    drawer?.setSelection(1001L, true)
                    showDrawerItem(1001L)

                    return false
                }
            })
        // Switching accounts is disabled, as the header only ever holds one profile.
        accountHeaderBuilder.withSelectionListEnabledForSingleProfile(false)
        accountHeaderBuilder.withSelectionListEnabled(false)
        accountHeader = accountHeaderBuilder.build()

        updateAccountHeader(
            AccountApplication.userName(),
            AccountApplication.pictureId(),
            AccountApplication.isInPrison()
        )

        // The users item is titled by the showsGuys setting.
        val usersMenuTitleResourceId =
            if (AppSettingsApplication.showsGuys()) R.string.menu_guys else R.string.menu_girls
        val usersMenuTitle = getString(usersMenuTitleResourceId)

        val usersMenuItem = PrimaryDrawerItem()
        usersMenuItem.withIdentifier(1002L).withName(usersMenuTitle).withIcon(R.drawable.menu_users_icon)

        val lockTheAppMenuItem = PrimaryDrawerItem()
        lockTheAppMenuItem
            .withIdentifier(1003L)
            .withName(R.string.menu_lock_the_app)
            .withIcon(R.drawable.menu_lock_the_app_icon)

        val doNotDisturbMenuItem = PrimaryDrawerItem()
        doNotDisturbMenuItem
            .withIdentifier(1004L)
            .withName(R.string.menu_do_not_disturb)
            .withIcon(R.drawable.menu_do_not_disturb_icon)

        val supportMenuItem = PrimaryDrawerItem()
        supportMenuItem
            .withIdentifier(1005L)
            .withName(R.string.menu_support)
            .withIcon(R.drawable.menu_support_icon)

        // The upgrade item is added as a sticky item below the list, with identifier 1006 and its
        // own background color.
        val upgradeMenuItem = UpgradeDrawerItem()
        upgradeMenuItem.withBackgroundColor(R.color.menu_drawer_upgrade_color)
        upgradeMenuItem
            .withIdentifier(1006L)
            .withName(R.string.menu_upgrade)

        val builder = DrawerBuilder()
        builder.withActivity(this)
        builder.withAccountHeader(accountHeader!!)
        builder.withToolbar(toolbar)
        builder.addDrawerItems(
            usersMenuItem,
            lockTheAppMenuItem,
            doNotDisturbMenuItem,
            supportMenuItem
        )
        builder.addStickyDrawerItems(upgradeMenuItem)
        builder.withOnDrawerListener(object : Drawer.OnDrawerListener {
            // Opening the drawer triggers a throttled account refresh and posts DrawerOpened on
            // the bus.
            override fun onDrawerOpened(drawerView: View) {
                refreshAccount()
                Bus.send(MenuModels.DrawerOpened())
            }

            override fun onDrawerClosed(drawerView: View) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        })

        builder.withOnDrawerItemClickListener(
            object : Drawer.OnDrawerItemClickListener {
                override fun onItemClick(
                    view: View?,
                    position: Int,
                    drawerItem: IDrawerItem<Any, RecyclerView.ViewHolder>
                ): Boolean {
                    // Every item click, sticky upgrade item included, goes through showDrawerItem
                    // with the item's identifier.
                    showDrawerItem(drawerItem.identifier)

                    return false
                }
            }
        )

        drawer = builder.build()

        // Restores the last choice. 1001 is shown directly as well, since no drawer item carries
        // that identifier. -1, taken as nothing stored, opens users. A stored 1006 reopens upgrade
        // only when state is being restored; a fresh start opens users. Any other value is
        // selected in the drawer with the click flag set, so the click listener shows it.
        val menuItemIdentifier =
            PrimitiveDataStorage.getInt("kStateLastSelectedDrawerPosition20181124")

        if (menuItemIdentifier == 1001) {
            drawer?.setSelection(1001L, true)
            showDrawerItem(1001L)
        } else if (menuItemIdentifier == -1) {
            showDrawerItem(1002L)
        } else if (menuItemIdentifier == 1006 && savedInstanceState == null) {
            showDrawerItem(1002L)
        } else if (menuItemIdentifier == 1006 && savedInstanceState != null) {
            showDrawerItem(1006L)
        } else {
            drawer?.setSelection(menuItemIdentifier.toLong(), true)
        }
    }

    /**
     * Shows the FFA dialog, reusing it across calls. Any exception during setup, such as
     * Color.parseColor rejecting a malformed color string, lands in the catch, which logs it and
     * skips the remaining steps.
     */
    private fun showFfaDialog() {
        try {
            // The dialog is created once and reused. It is not cancelable, so only hideFfaDialog
            // (or the screen's destroy) dismisses it. Views, listeners and the image are rebound on every call.
            if (ffaDialog == null) {
                ffaDialog = Dialog(this, R.style.ffa)
                ffaDialog?.setCancelable(false)
                ffaDialog?.setContentView(R.layout.dialog_ffa)
            }

            // The FFA data is read again on every call, so the views reflect the current ad data.
            ffaDialog?.let { dlg ->
                val ffaData = AdvertisingApplication.ffa()
                val ivFfa = dlg.findViewById<ImageView>(R.id.ivFfa)
                val clFfa = dlg.findViewById<View>(R.id.clDialogFfaRoot)
                ffaProgress = dlg.findViewById(R.id.pbFfa)

                // Only ACTION_UP asks the presenter, and its answer decides whether the touch is
                // consumed; while it returns false, the click listener below can still fire.
                clFfa.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent): Boolean {
                        var result = false
                        when (event.action) {
                            MotionEvent.ACTION_UP -> {
                                result = presenter.handleFfaTouch()
                            }
                        }

                        return result
                    }
                })

                clFfa.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        return presenter.handleFfaTouch()
                    }
                })

                // A normal click is handled by FfaClickListener, which receives the dialog and the
                // current data.
                clFfa.setOnClickListener(FfaClickListener(dlg, ffaData, this))

                if (!ffaData.backgroundColor.isBlank()) {
                    ivFfa.setBackgroundColor(Color.parseColor(ffaData.backgroundColor))
                }

                // A blank image URL leaves the previous image in place.
                if (!ffaData.imageUrl.isBlank()) {
                    GlideApp.with(this)
                        .load(ffaData.imageUrl)
                        .into(ivFfa)
                }

                // Only a dialog that is not yet showing starts the countdown and is marked shown,
                // so a repeated call from onResume neither restarts the countdown nor records a
                // second showing.
                if (!dlg.isShowing) {
                    dlg.show()
                    presenter.startFfaCountdown()
                    AdvertisingApplication.markFfaShown(ffaData.id)
                }
            }
        } catch (e: Exception) {
            Timber.e("Error trying to show FFA: ${e.localizedMessage}")
        }
    }

    /**
     * Request code 10 is the one onRequestPermissionsResult checks.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            10
        )
    }

    /**
     * Hidden at zero, like the messages badge, and bound only while the users menu is inflated.
     */
    private fun updateTracksBadge() {
        tracksBadge?.visibility = if (PollingApplication.tracksCount() == 0) View.GONE else View.VISIBLE
        tracksBadge?.text = "${PollingApplication.tracksCount()}"
    }

    private fun unlockDrawer() {
        drawer?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        drawer?.actionBarDrawerToggle?.isDrawerIndicatorEnabled = true
    }

    /**
     * Switches to the main thread before touching views, stamps the refresh time for the
     * five-minute throttle, then updates the header.
     */
    override fun displayLoadAccount(viewModel: MenuModels.LoadAccountViewModel) {
        GlobalScope.launch(Dispatchers.Main) {
            lastAccountRefresh = Date()
            updateAccountHeader(viewModel.userName, viewModel.pictureId, viewModel.inPrison)
        }
    }

    /**
     * setContentView must come first, because setSupportActionBar and setupDrawer use the toolbar
     * from that layout. Each bus subscription is tied to this activity and dropped in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_menu)
        setSupportActionBar(toolbar)
        initLocation(savedInstanceState)
        showAppRater()
        refreshAccount()

        Bus.observe<MenuModels.DrawerLock>().subscribe {
            lockDrawer()
        }.registerInBus(this)

        Bus.observe<MenuModels.DrawerUnlock>().subscribe {
            unlockDrawer()
        }.registerInBus(this)

        Bus.observe<MenuModels.TracksCountChange>().subscribe {
            updateTracksBadge()
        }.registerInBus(this)

        Bus.observe<MenuModels.UnreadCountChange>().subscribe {
            updateMessagesBadge()
        }.registerInBus(this)

        // A ban can arrive here at any time, not just on resume.
        Bus.observe<BannedModels.BanStatus>().subscribe {
            handleBanned(it)
        }.registerInBus(this)

        Bus.observe<AccountModels.AccountDeleted>().subscribe {
            checkAccountStatus()
        }.registerInBus(this)
    }

    /**
     * Inflates the toolbar menu only while the users list (1002) is the stored choice; for any
     * other choice super gets null and no items appear. The badges are bound and refreshed each
     * time the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuItemIdentifier =
            PrimitiveDataStorage.getInt("kStateLastSelectedDrawerPosition20181124")
        var result = true

        if (menuItemIdentifier == 1002) {
            menuInflater.inflate(R.menu.menu_activity, menu)
            inboxBadge = menu?.findItem(R.id.menu_inbox_badge)?.actionView?.findViewById(
                R.id.chats_actionbar_notification_textview
            )
            tracksBadge = menu?.findItem(R.id.menu_tracks_badge)?.actionView?.findViewById(
                R.id.notification_textview
            )
            // The verification entry is shown only when video verification is enabled in the
            // settings.
            menu?.findItem(R.id.menu_verification)?.isVisible = AppSettingsApplication.isVideoVerificationEnabled()
            updateMessagesBadge()
            updateTracksBadge()

            // Each action view holds a button with the id notification_button, and its click opens
            // the matching screen.
            menu?.findItem(R.id.menu_inbox_badge)?.actionView?.findViewById<Button>(
                R.id.notification_button
            )
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent =
                            Intent(this@MenuActivity, ChatsActivity::class.java)
                        startActivity(intent)
                    }
                })

            menu?.findItem(R.id.menu_tracks_badge)?.actionView?.findViewById<Button>(
                R.id.notification_button
            )
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent =
                            Intent(this@MenuActivity, TracksActivity::class.java)
                        startActivity(intent)
                    }
                })

            menu?.findItem(R.id.menu_settings)?.actionView?.findViewById<Button>(
                R.id.notification_button
            )
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent =
                            Intent(this@MenuActivity, SettingsActivity::class.java)
                        startActivity(intent)
                    }
                })

            menu?.findItem(R.id.menu_verification)?.actionView?.findViewById<Button>(
                R.id.notification_button
            )
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = VideoVerificationWalkthroughActivity.newIntent(
                            VideoVerificationWalkthroughModels.VideoVerificationWalkthroughSourceView.GENERAL
                        )
                        startActivity(intent)
                    }
                })

            result = super.onCreateOptionsMenu(menu)
        } else {
            result = super.onCreateOptionsMenu(null)
        }

        return result
    }

    /**
     * Dismisses the reused FFA dialog and drops every bus subscription made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        ffaDialog?.dismiss()
        Bus.unregister(this)
    }

    /**
     * Location is fetched only when the first result is granted, but setupDrawer runs whatever the
     * result, with a null bundle, so a stored 1006 falls back to the users list.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            if (requestCode == 10) {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLocation()
                }
            }

            setupDrawer(null)
        }
    }

    /**
     * Badges first show the cached counts; the refresh below may change them later through the
     * bus. Afterwards exactly one of ban redirect, PIN entry or FFA dialog can happen, checked in
     * that order.
     */
    override fun onResume() {
        super.onResume()

        updateMessagesBadge()
        updateTracksBadge()
        // Asks the backend for the counts; a changed one comes back on the bus and updates its badge.
        PollingApplication.refresh {}
        val bannedResult = AccountApplication.bannedStatus()

        if (bannedResult.isBanned) {
            finish()
            val intent = BannedActivity.newIntent(
                bannedResult.reason,
                bannedResult.message,
                bannedResult.expiryDate,
                bannedResult.banId
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else if (PinDataStore.isPinEnabled()) {
            // Asks for the PIN in enter mode under request code 11.
            val intent = Intent(this, PinActivity::class.java)
            intent.putExtra("pinViewType", PinModels.PinViewType.ENTER_PASS_MODE)
            startActivityForResult(intent, 11)
        } else if (AdvertisingApplication.shouldShowFfa() && !AdvertisingApplication
                .ffa()
                .imageUrl
                .isBlank()
        ) {
            // Reached only when no ban or PIN applies, shouldShowFfa holds and the image URL is
            // not blank.
            showFfaDialog()
        }
    }

    /**
     * Called by the presenter. AdvertisingApplication is told of the dismissal even if the dialog
     * was never created; an exception from dismiss is logged and swallowed.
     */
    override fun hideFfaDialog() {
        AdvertisingApplication.onFfaDismissed()

        ffaDialog?.let {
            try {
                it.dismiss()
            } catch (e: Exception) {
                Timber.e("Error trying to bea FFA: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Does nothing before showFfaDialog has bound the progress bar.
     */
    override fun setFfaProgress(progress: Int) {
        ffaProgress?.progress = progress
    }
}
