/*
 * Connects a Flutter method channel to native Android work: one-time startup of the app's native
 * components, device facts, image conversion, short sounds, ad SDK setup and two-way syncing of
 * legacy key-value storage. setUpMethodChannel registers a single handler that routes each
 * incoming method name to a private helper, and each helper answers through the
 * MethodChannel.Result it is given. All state lives in the companion object and is shared across
 * the process: the stored channel, the last ringtone played and the initialization flag.
 * setUpMethodChannel has to run before syncLocalStorageOutgoing, because outgoing messages go
 * through the stored channel and nothing is sent while it is null.
 */
package com.drasario

import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.google.gson.Gson
import com.drasario.helpers.PrimitiveDataStorage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlutterApplication {

    companion object {
        /**
         * Null until setUpMethodChannel runs. A second call to setUpMethodChannel replaces it, so
         * outgoing sync messages then go to the newest channel.
         */
        private var methodChannel: MethodChannel? = null
        private var ringtoneManager: RingtoneManager? = null
        /**
         * The sound last started by playNotificationSound, kept so the next play can stop it
         * first. It stays null before the first play, and also when the last URI did not resolve
         * to a ringtone.
         */
        private var ringtone: Ringtone? = null
        /**
         * The flag is written on an IO coroutine thread and read on the main thread where the
         * channel handler runs. Volatile makes that write visible to the main thread.
         */
        @Volatile
        var isKotlinInitialized: Boolean = false // track if kotlin is already initialized

        fun onCreate()
        {
            ringtoneManager = RingtoneManager(WapxApplication.context()).apply {
                setStopPreviousRingtone(true)
            }
        }
        
        /**
         * Runs the four onCreate steps in order on Dispatchers.IO and answers once when they
         * finish. Failures also come back through result.success as a map with success false and
         * the exception message. Dart therefore always receives a map from this method, never a
         * channel error.
         */
        private fun initializeKotlin(result: MethodChannel.Result) {
            // If already initialized, return early
            if (isKotlinInitialized) {
                result.success(mapOf("success" to true, "alreadyInitialized" to true))
                return
            }
            
            // Initialize on background thread to avoid blocking main thread during startup
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // Initialize all Kotlin components
                    AppSettingsApplication.onCreate()
                    AccountApplication.onCreate()
                    AdvertisingApplication.onCreate()
                    // Runs last, so this class's RingtoneManager is created only after the other
                    // three components set up without throwing.
                    onCreate() // FlutterApplication.onCreate()

                    // Set only after all four steps complete. If any step throws, the flag stays
                    // false and a later call reruns every step from the start.
                    isKotlinInitialized = true

                    // Switch back to main thread for MethodChannel result
                    withContext(Dispatchers.Main) {
                        result.success(mapOf("success" to true))
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        result.success(mapOf(
                            "success" to false,
                            "error" to (e.message ?: "Unknown error")
                        ))
                    }
                }
            }
        }

        /**
         * Runs synchronously on the handler's thread and replies at once. Every value is read
         * fresh on each call.
         */
        private fun getDeviceCapabilities(result: MethodChannel.Result) {
            val activityManager = WapxApplication.context().getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            // Use the system's ActivityManager.isLowRamDevice flag

            val data = mapOf(
                "isLowRamDevice" to activityManager.isLowRamDevice,
                "totalRamMb" to (memoryInfo.totalMem / (1024 * 1024)).toInt(),
                "deviceModel" to Build.MODEL, // "Mi 11 Lite 5G", "POCO X3 Pro", ...
                "sdkVersion" to Build.VERSION.SDK_INT.toString() //31 is Android 12, 32 is Android 12L, 33 is Android 13, ...
            )
            result.success(data)
        }
        

        /**
         * Method names ending in "()" must match the Dart side exactly, parentheses included. Any
         * name not listed gets notImplemented. Storing the channel at the end is what lets
         * syncLocalStorageOutgoing reach Dart.
         */
        fun setUpMethodChannel(binaryMessenger: BinaryMessenger, methodChannelName: String = "MethodChannelAlpha") {
            val channel = MethodChannel(binaryMessenger, methodChannelName)
            channel.setMethodCallHandler { call, result: MethodChannel.Result ->
                when (call.method) {
                    "initializeKotlin" -> {
                        initializeKotlin(result)
                    }
                    "convertHeicToJpeg" -> {
                        convertHeicToJpeg(call, result)
                    }
                    "playPop()" -> {
                        result.success(playPop())//sound id
                    }
                    "playAlert()" -> {
                        result.success(playAlert())//sound id
                    }
                    "playDefaultAlert()" -> {
                        result.success(playDefaultAlert())//sound id
                    }
                    "isTalkbackOn()" -> {
                        result.success(AppSettingsApplication.isTalkbackOn())//true/false
                    }
                    "initAmazonAdsSdk()" -> {
                        // The arguments must be a non-null String here, otherwise the cast throws.
                        // The same holds for the String casts below and the Boolean cast for
                        // updateShareLocationData().
                        result.success(initAmazonAdsSdk(call.arguments as String))//always true
                    }
                    "debugStringLegacy()" -> {
                        result.success(debugStringLegacy())//debug string
                    }
                    "syncAllLegacyStorageToFlutter()" -> {
                        result.success(syncAllLegacyStorageToFlutter())//done, always true
                    }
                    "syncLocalStorage()" -> {
                        // The arguments are a JSON string that syncLocalStorageIncoming parses
                        // into command, key and value.
                        result.success(syncLocalStorageIncoming(call.arguments as String))//always empty string
                    }
                    "updateShareLocationData()" -> {
                        result.success(AdvertisingApplication.shouldShareLocationData(call.arguments as Boolean))
                    }
                    "getDeviceCapabilities" -> {
                        getDeviceCapabilities(result)
                    }
                    "requestPlayIntegrityToken" -> {
                        PlayIntegrityChannel.requestIntegrityToken(call, result)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            this.methodChannel = channel
        }
        
        /**
         * Decoding and encoding run on a new plain thread so the main thread is not blocked. Every
         * outcome is posted back to the main looper, so the caller gets exactly one reply: success
         * with the output path, decodeFailed, or conversionFailed.
         */
        private fun convertHeicToJpeg(call: MethodCall, result: MethodChannel.Result) {
            val inputPath = call.argument<String>("inputPath")
            val outputPath = call.argument<String>("outputPath")

            // Checked before the thread starts, so a missing path is rejected synchronously with
            // the illegalArgument code.
            if (inputPath.isNullOrEmpty() || outputPath.isNullOrEmpty()) {
                result.error("illegalArgument", "inputPath or outputPath is null or empty", null)
                return
            }

            val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

            Thread {
                try {
                    val bitmap = BitmapFactory.decodeFile(inputPath)
                    // decodeFile returns null rather than throwing when the file is missing or
                    // cannot be decoded, so that case needs its own error reply.
                    if (bitmap == null) {
                        mainHandler.post {
                            result.error("decodeFailed", "BitmapFactory.decodeFile returned null for: $inputPath", null)
                        }
                        return@Thread
                    }

                    // FileOutputStream replaces any existing file at outputPath, and use closes
                    // the stream even if compress throws. Quality 100 is the highest JPEG setting.
                    FileOutputStream(File(outputPath)).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    }
                    // Frees the pixel memory right away, since the bitmap is not used after it is
                    // written.
                    bitmap.recycle()

                    mainHandler.post {
                        result.success(outputPath)
                    }
                } catch (e: Exception) {
                    mainHandler.post {
                        result.error("conversionFailed", e.message, null)
                    }
                }
            }.start()
        }

        /**
         * Builds an android.resource URI from the package name and the raw resource id, plays it
         * and returns the same URI text so Dart can see which sound was used.
         */
        private fun playAlert(): String {
            val alertSoundUri: Uri = Uri.parse("android.resource://" + WapxApplication.context().packageName + "/" + R.raw.alert)
            playNotificationSound(alertSoundUri)

            return "android.resource://" + WapxApplication.context().packageName + "/" + R.raw.alert
        }

        private fun playPop(): String {
            val alertSoundUri: Uri = Uri.parse("android.resource://" + WapxApplication.context().packageName + "/" + R.raw.discreetpop)
            playNotificationSound(alertSoundUri)

            return "android.resource://" + WapxApplication.context().packageName + "/" + R.raw.discreetpop
        }

        /**
         * Stopping the previous ringtone first keeps sounds from overlapping. If getRingtone
         * cannot resolve the URI it returns null, so play is skipped and the old ringtone is
         * forgotten.
         */
        private fun playNotificationSound(alertSoundUri: Uri) {
            ringtone?.stop()
            ringtone = RingtoneManager.getRingtone(WapxApplication.context(), alertSoundUri)
            ringtone?.play()
        }

        /**
         * Plays the user's current default notification sound and returns its URI as text.
         */
        private fun playDefaultAlert(): String {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            playNotificationSound(ringtoneUri)

            return ringtoneUri.toString()
        }

        /**
         * All the copying is done by PrimitiveDataStorage. This method answers true whatever
         * happened there.
         */
        private fun syncAllLegacyStorageToFlutter(): Boolean {
            PrimitiveDataStorage.syncAllLegacyStorageToFlutter()

            return true
        }

        /**
         * Gson maps the JSON fields onto PrimitiveDataStorage.Arguments, and the command, key and
         * value are applied to the legacy store. The empty string only acknowledges the call.
         */
        private fun syncLocalStorageIncoming(argumentsJson: String): String {
            val args =
                Gson().fromJson(argumentsJson, PrimitiveDataStorage.Arguments::class.java)

            PrimitiveDataStorage.syncFromFlutterToLegacy(args.command, args.key, args.value)

            return ""
        }

        /**
         * May be called from any thread, since it posts to the main looper where channel calls
         * must be made. No reply from Dart is awaited. The message is dropped if the channel has
         * not been set up yet.
         */
        fun syncLocalStorageOutgoing(argumentsJson: String) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                methodChannel?.invokeMethod("syncLocalStorage()", argumentsJson)
            }
        }

        /**
         * sdkKey comes from Dart as the call's String argument. Registration, the mediation
         * network, the MRAID versions and the policy are set on the SDK's global state, and true
         * is returned without checking any outcome.
         */
        private fun initAmazonAdsSdk(sdkKey: String): Boolean {
            // Configure the AdRegistration instance with the Amazon Publisher Services App ID
            val context = WapxApplication.context()

            AdRegistration.getInstance(sdkKey, context)
            // Set ad network info
            AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))

            // Lists the MRAID versions the app declares it can render.
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))

            // Use the custom MRAID policy
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

            return true
        }

        /**
         * One "LABEL: value" line per stored key. Missing strings print empty (the getters answer ""); booleans, ints
         * and longs print whatever the storage getters return.
         */
        private fun debugStringLegacy(): String {
            // Builds one string by repeated concatenation. Each line's label is a constant-style
            // name, while the lookup uses the separate stored key string, so changing a label does
            // not change which key is read.
            var msg = "Legacy\n"
            
            msg += "KEY_IS_PREMIUM: " + PrimitiveDataStorage.getBoolean("kIsPremium") + "\n"
            msg += "KEY_PREMIUM_TYPE: " + PrimitiveDataStorage.getString("kPremiumType") + "\n"
            msg += "KEY_DEBUG_ADAPTY_PREMIUM_LEVEL: " + PrimitiveDataStorage.getString("kDebugAdaptyPremiumLevel") + "\n"
            msg += "KEY_ACCOUNT_ID: " + PrimitiveDataStorage.getInt("keyAccountId") + "\n"
            msg += "KEY_ACCOUNT_UDID: " + PrimitiveDataStorage.getString("keyAccountUdid") + "\n"
            // Reads the same key through the persistent getter, so both stored copies of the UDID
            // appear side by side.
            msg += "KEY_ACCOUNT_UDID PERSISTENT: " + PrimitiveDataStorage.getStringPersistently("keyAccountUdid") + "\n"
            msg += "KEY_ACCOUNT_UDID_SECURE: " + PrimitiveDataStorage.getString("kUdidSecure") + "\n"
            msg += "KEY_REGISTERED_DIGITS_EMAIL: " + PrimitiveDataStorage.getString("kRegisteredDigitsEmail") + "\n"
            msg += "KEY_DID_COMPLETE_CREATE_ACCOUNT: " + PrimitiveDataStorage.getBoolean("kDidCompleteCreateAccount") + "\n"
            msg += "KEY_DATEMS_LAST_LOADED_TRACKS_FROM_SERVER: " + PrimitiveDataStorage.getLong("kDateMsLastLoadedTracksFromServer") + "\n"
            msg += "KEY_USERS_GRID_SHOW_DISTANCE_DID_INIT: " + PrimitiveDataStorage.getBoolean("kKeyUsersGridShowDistanceDidInit") + "\n"
            msg += "KEY_USERS_GRID_SHOW_DISTANCE: " + PrimitiveDataStorage.getBoolean("kKeyUsersGridShowDistance") + "\n"
            msg += "KEY_NEW_MESSAGES_SOUNDS_DID_INIT: " + PrimitiveDataStorage.getBoolean("kKeyNewMessagesSoundsDidInit") + "\n"
            msg += "KEY_NEW_MESSAGES_SOUNDS: " + PrimitiveDataStorage.getBoolean("kKeyNewMessagesSounds") + "\n"
            msg += "KEY_NEW_MESSAGES_VIBRATE_DID_INIT: " + PrimitiveDataStorage.getBoolean("kKeyNewMessagesVibrateDidInit") + "\n"
            msg += "KEY_NEW_MESSAGES_VIBRATE: " + PrimitiveDataStorage.getBoolean("kKeyNewMessagesVibrate") + "\n"

            // The ad consent and location-sharing flags are grouped here because
            // AdvertisingApplication updates the location one through updateShareLocationData().
            msg += "KEY_CAN_SHOW_PERSONALISED_ADS: " + PrimitiveDataStorage.getBoolean("kKeyCanShowPersonalisedAds") + "\n"
            msg += "KEY_SHOULD_SHARE_LOCATION_DATA: " + PrimitiveDataStorage.getBoolean("kKeyShouldShareLocationData") + "\n"
            
            msg += "KEY_MEASUREMENT_SYSTEM_OVERRIDE: " + PrimitiveDataStorage.getBoolean("kMeasurementSystemOverride") + "\n"
            
            msg += "KEY_DID_INITIALISE_FILTER_SETTINGS: " + PrimitiveDataStorage.getBoolean("kKeyDidInitialiseFilterSettings") + "\n"
            msg += "KEY_HIDE_OFFLINE_USERS: " + PrimitiveDataStorage.getBoolean("kKeyHideOfflineUsers") + "\n"
            msg += "KEY_SHOW_ACTIVE_USERS: " + PrimitiveDataStorage.getBoolean("kKeyShowActiveUsers") + "\n"
            msg += "KEY_SHOW_ACTIVE_VERS_USERS: " + PrimitiveDataStorage.getBoolean("kKeyShowActiveVersUsers") + "\n"
            msg += "KEY_SHOW_VERS_USERS: " + PrimitiveDataStorage.getBoolean("kKeyShowVersUsers") + "\n"
            msg += "KEY_SHOW_PASSIVE_VERS_USERS: " + PrimitiveDataStorage.getBoolean("kKeyShowPassiveVersUsers") + "\n"
            msg += "KEY_SHOW_PASSIVE_USERS: " + PrimitiveDataStorage.getBoolean("kKeyShowPassiveUsers") + "\n"
            msg += "KEY_HIDE_NO_PUBLIC_PHOTO_USERS: " + PrimitiveDataStorage.getBoolean("kKeyHideNoPublicPhotoUsers") + "\n"
            msg += "KEY_HIDE_COUPLEFM: " + PrimitiveDataStorage.getBoolean("kKeyHideCoupleFM") + "\n"
            // The age bounds print as the raw stored ints, with no range check between min and
            // max.
            msg += "KEY_MIN_AGE: " + PrimitiveDataStorage.getInt("kKeyMinAge") + "\n"
            msg += "KEY_MAX_AGE: " + PrimitiveDataStorage.getInt("kKeyMaxAge") + "\n"
            
            msg += "KEY_DID_INITIALISE_LOCAL_SETTINGS: " + PrimitiveDataStorage.getBoolean("kKeyDidInitialiseLocalFilterSettings") + "\n"
            // The label names metres, but the stored int is printed as it is, with no conversion.
            msg += "KEY_MAX_DISTANCE_LOCAL_METRES: " + PrimitiveDataStorage.getInt("kKeyMaxDistanceLocal") + "\n"

            // Prints the stored hashed PIN exactly as stored, which is the last entry before the
            // string is returned.
            msg += "KEY_LOCK_THE_APP_PIN_CODE_HASHED: " + PrimitiveDataStorage.getString("lockTheAppPinCodeHashed") + "\n"

            return msg
        }
    }
}
