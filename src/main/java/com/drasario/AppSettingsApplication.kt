/*
 * Opens and caches the app's two SharedPreferences files, one regular and one persistent, and
 * answers app-wide questions: which app variant runs, whether TalkBack or a permission is on, and
 * whether the rating prompt may show. onCreate first calls
 * PrimitiveDataStorage.initMappedVariables and then opens both files. The two accessors open a
 * file themselves if it is still null, so they also work when called before onCreate. It also
 * holds the method names used on the Flutter platform channel.
 */
package com.drasario

import android.Manifest
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager
import android.content.SharedPreferences
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.wapa.R

class AppSettingsApplication {
    companion object {
        const val PREFERENCES_FILENAME = "Wapo"
        const val PREFERENCES_FILENAME_PERSISTENT = "Wapo_Persistentrefs"
        /**
         * Null until initSharedPreferences runs or an accessor opens the file on first use.
         */
        private var sharedPreferences: SharedPreferences? = null
        private var sharedPreferencesPersistent: SharedPreferences? = null

        const val FLUTTER_METHODCHANNEL_NAME_GETDEVICECAPABILITIES = "getDeviceCapabilities"
        const val FLUTTER_METHODCHANNEL_NAME_CONVERTHEICTOJPEG = "convertHeicToJpeg"
        const val FLUTTER_METHODCHANNEL_NAME_INITIALIZEKOTLIN = "initializeKotlin"
        const val FLUTTER_METHODCHANNEL_NAME_ISTALKBACKON = "isTalkbackOn()"
        const val FLUTTER_METHODCHANNEL_NAME_SYNCLOCALSTORAGE = "syncLocalStorage()"
        const val FLUTTER_METHODCHANNEL_NAME_PLAYALERT = "playAlert()"
        const val FLUTTER_METHODCHANNEL_NAME_PLAYDEFAULTALERT = "playDefaultAlert()"
        const val FLUTTER_METHODCHANNEL_NAME_PLAYPOP = "playPop()"
        const val FLUTTER_METHODCHANNEL_NAME_INITAMAZONADSSDK = "initAmazonAdsSdk()"
        const val FLUTTER_METHODCHANNEL_NAME_DEBUGSTRINGLEGACY = "debugStringLegacy()"
        const val FLUTTER_METHODCHANNEL_NAME_SYNCALLLEGACYSTORAGETOFLUTTER = "syncAllLegacyStorageToFlutter()"
        const val FLUTTER_METHODCHANNEL_NAME_UPDATESHARELOCATIONDATA = "updateShareLocationData()"
        const val FLUTTER_METHODCHANNEL_NAME_REQUESTPLAYINTEGRITYTOKEN = "requestPlayIntegrityToken"

        fun onCreate() {
            PrimitiveDataStorage.initMappedVariables()
            initSharedPreferences()
        }

        private fun initSharedPreferences() {
            sharedPreferences = WapxApplication.context().getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE)
            sharedPreferencesPersistent = WapxApplication.context().getSharedPreferences(PREFERENCES_FILENAME_PERSISTENT, MODE_PRIVATE)
        }

        fun wapxSharedPreferences(): SharedPreferences {
            if (null == sharedPreferences)
                sharedPreferences = WapxApplication.context().getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE)
            // The !! cannot fail here, since the branch above assigns the field when it is null.
            return sharedPreferences!!
        }

        fun wapxSharedPreferencesPersistent(): SharedPreferences {
            if (null == sharedPreferencesPersistent)
                sharedPreferencesPersistent = WapxApplication.context().getSharedPreferences(PREFERENCES_FILENAME_PERSISTENT, MODE_PRIVATE)
            return sharedPreferencesPersistent!!
        }

        /**
         * Needs a manager that is enabled and has touch exploration on; a null manager gives
         * false.
         */
        fun isTalkbackOn(): Boolean {
            // TalkBack uses the Accessibility Services.
            val am = WapxApplication.context().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
            return (am != null && am.isEnabled && am.isTouchExplorationEnabled)
        }

        // The app variant the older native screens were built for (resource app_variant_name).
        fun getAppName(): String {
            // Every variant check below goes through this resource string.
            return WapxApplication.context().getString(R.string.app_variant_name)
        }

        /** The rating prompt is for signed-in users whose account is not restricted. */
        fun shouldShowRateDialog(): Boolean {
            // A restricted account never gets the prompt, even when logged in.
            return AccountApplication.isLoggedIn() && !AccountApplication.isInPrison()
        }

        fun isVideoVerificationEnabled(): Boolean {
            return WapxApplication.context().resources.getBoolean(R.bool.video_verification_enabled)
        }

        /** The users list shows guys in the Wapo app, girls in the other. */
        fun showsGuys(): Boolean {
            // Gives the same answer as isWapo.
            return isWapo()
        }

        fun isWapo(): Boolean {
            // Compared ignoring case, so "WAPO" or "wapo" also match; any other name makes both
            // isWapo and isWapa false.
            return getAppName().equals("Wapo", ignoreCase = true)
        }

        fun isWapa(): Boolean {
            return getAppName().equals("Wapa", ignoreCase = true)
        }

        /** Puts the app's name where a text says {app_name}. */
        fun formatForApp(text: String): String {
            // Replaces every occurrence, e.g. "{app_name} for {app_name}" becomes "Wapo for Wapo"
            // in the Wapo variant.
            return text.replace("{app_name}", getAppName())
        }

        fun hasLocationPermission(): Boolean {
            // Either fine or coarse location is enough.
            return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        fun hasStoragePermission(): Boolean {
            return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        private fun isGranted(permission: String): Boolean {
            // Checked against the application context, so the answer is for the app as a whole.
            return ContextCompat.checkSelfPermission(WapxApplication.context(), permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
