/*
 * Tests MainActivity's Flutter channels under Robolectric. Each test boots the activity, sends
 * methods on MethodChannelAlpha or volume_control as Dart would, and checks the reply together
 * with the Android state behind it: preferences, the audio stream, accessibility and the ads
 * registration. The storage test also reads the calls native code sends back to Dart on the same
 * channel, counting from a baseline so earlier traffic is ignored. All tests share one process, so
 * the Kotlin-initialized flag and stored values carry over between them.
 */
package com.drasario

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.view.accessibility.AccessibilityManager
import org.robolectric.RuntimeEnvironment
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.MRAIDPolicy
import com.drasario.ChannelTestSupport.await
import com.drasario.ChannelTestSupport.call
import com.drasario.ChannelTestSupport.initialized
import com.drasario.ChannelTestSupport.settle
import com.drasario.ChannelTestSupport.startMessenger
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.screens.MainActivity
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.gson.Gson
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NAME_ASCENDING puts a_initializeKotlinAnswersOnceThenAlreadyInitialized before
 * amazonAdsAreConfigured, because '_' (0x5F) sorts below 'm' (0x6D), so it runs first in the
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MainActivityChannelTest {
    /**
     * The Robolectric application, the same one the app's code runs in, so its cache files and
     * system services are the ones the handlers see.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun a_initializeKotlinAnswersOnceThenAlreadyInitialized() {
        val messenger = startMessenger()
        // Cleared first so the first call takes the fresh path and answers only success; the
        // second call finds the flag set and adds alreadyInitialized.
        FlutterApplication.isKotlinInitialized = false
        @Suppress("UNCHECKED_CAST")
        val first = call(messenger, "initializeKotlin").result as Map<String, Any>
        assertEquals(mapOf("success" to true), first)
        val again = call(messenger, "initializeKotlin").result
        assertEquals(mapOf("success" to true, "alreadyInitialized" to true), again)
    }

    @Test
    fun launchLocksPhonesToPortrait() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    /**
     * The sw600dp qualifier gives a smallest width of 600dp, for which the activity leaves the
     * orientation unspecified instead of locking portrait.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun launchKeepsTabletRotation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun deviceCapabilities() {
        @Suppress("UNCHECKED_CAST")
        val caps = call(startMessenger(), "getDeviceCapabilities").result as Map<String, Any>
        assertEquals(Build.MODEL, caps["deviceModel"])
        // sdkVersion comes back as a String, for example "33", not as the Int SDK_INT, while
        // totalRamMb is an Int.
        assertEquals(Build.VERSION.SDK_INT.toString(), caps["sdkVersion"])
        assertTrue(caps["totalRamMb"] is Int)
        assertTrue(caps["isLowRamDevice"] is Boolean)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun convertHeicToJpegWritesAJpeg() {
        // The input is really a PNG: the handler decodes with BitmapFactory, as its error message
        // below shows, so any format it reads will do.
        val input = File(context.cacheDir, "in.png")
        val output = File(context.cacheDir, "out.jpg")
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        input.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val messenger = startMessenger()

        val reply = call(messenger, "convertHeicToJpeg", mapOf("inputPath" to input.path, "outputPath" to output.path))
        // errorMessage serves as the assertion message, so a failed conversion reports why; on
        // success the result is the output path.
        assertEquals(reply.errorMessage, output.path, reply.result)
        val bytes = output.readBytes()
        // JPEG files begin with the start-of-image marker FF D8, so these two bytes show a JPEG
        // was written.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])

        // A path that does not exist makes decodeFile return null, which is reported as
        // decodeFailed with the path in the message.
        val missing = call(messenger, "convertHeicToJpeg", mapOf("inputPath" to "/nowhere.heic", "outputPath" to output.path))
        assertEquals("decodeFailed", missing.errorCode)
        assertEquals("BitmapFactory.decodeFile returned null for: /nowhere.heic", missing.errorMessage)
        // An empty input path is refused with its own code, distinct from the decodeFailed answer
        // for a missing file.
        val empty = call(messenger, "convertHeicToJpeg", mapOf("inputPath" to "", "outputPath" to output.path))
        assertEquals("illegalArgument", empty.errorCode)
    }

    @Test
    fun soundsPlayAndAnswerTheirUri() {
        val messenger = startMessenger()
        initialized(messenger)
        assertEquals("android.resource://com.drasario/${R.raw.discreetpop}", call(messenger, "playPop()").result)
        assertEquals("android.resource://com.drasario/${R.raw.alert}", call(messenger, "playAlert()").result)
        assertTrue((call(messenger, "playDefaultAlert()").result as String).startsWith("content://settings/system/notification_sound"))
        // Checks that the raw alert file is packaged with content, not only referenced by its id.
        assertTrue(context.resources.openRawResource(R.raw.alert).use { it.available() } > 0)
    }

    @Test
    fun talkbackFollowsTheAccessibilityManager() {
        val messenger = startMessenger()
        // With neither flag set on the accessibility manager the answer is false; setting both
        // below turns it true.
        assertEquals(false, call(messenger, "isTalkbackOn()").result)
        val manager = shadowOf(context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        assertEquals(true, call(messenger, "isTalkbackOn()").result)
    }

    @Test
    fun amazonAdsAreConfigured() {
        // The app key arrives as the bare argument; the same call also selects the MAX network,
        // MRAID versions 1.0 to 3.0 and the custom MRAID policy.
        assertEquals(true, call(startMessenger(), "initAmazonAdsSdk()", "aps-key").result)
        assertEquals("aps-key", AdRegistration.appKey)
        assertEquals(DTBAdNetwork.MAX, AdRegistration.adNetworkInfo.adNetwork)
        assertEquals(listOf("1.0", "2.0", "3.0"), AdRegistration.mraidSupportedVersions.toList())
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy)
    }

    @Test
    fun debugStringListsTheStoredValues() {
        val messenger = startMessenger()
        initialized(messenger)
        // The stored premium type must show up in the listing as a "KEY_PREMIUM_TYPE: gift" line.
        PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_PREMIUM_TYPE, "gift", false)
        val text = call(messenger, "debugStringLegacy()").result as String
        // trimEnd drops the final newline so split yields no empty last element; the 34 lines are
        // the "Legacy" header plus 33 key lines, and the min age line reads -1.
        val lines = text.trimEnd('\n').split("\n")
        assertEquals("Legacy", lines[0])
        assertEquals(34, lines.size)
        assertTrue(lines.contains("KEY_PREMIUM_TYPE: gift"))
        assertTrue(lines.contains("KEY_MIN_AGE: -1"))
    }

    @Test
    fun storageSyncsBothWays() {
        val messenger = startMessenger()
        initialized(messenger)
        // The preferences PrimitiveDataStorage writes to, where Dart keys have other names, for
        // example filterAgeFrom is kKeyMinAge.
        val prefs = AppSettingsApplication.wapxSharedPreferences()

        // Dart → native: update, then delete; nothing is echoed back.
        val sent = messenger.invokedByNative("MethodChannelAlpha").size
        // Values travel as strings with a type tag, so "18" with type int is stored as the Int 18;
        // a key with no mapping is dropped rather than stored under its own name.
        call(messenger, "syncLocalStorage()", json("update", "filterAgeFrom", "18", "int"))
        call(messenger, "syncLocalStorage()", json("update", "accountUsername", "kim", "string"))
        call(messenger, "syncLocalStorage()", json("update", "unmappedKey", "x", "string"))
        // Lets any work posted by the calls finish before the preferences are read.
        settle()
        assertEquals(18, prefs.getInt("kKeyMinAge", -1))
        assertEquals("kim", prefs.getString("kUsername", null))
        assertFalse(prefs.contains("unmappedKey"))
        call(messenger, "syncLocalStorage()", json("delete", "accountUsername", "", "string"))
        settle()
        assertFalse(prefs.contains("kUsername"))
        // An unchanged count shows that updates coming from Dart are not sent back to Dart.
        assertEquals(sent, messenger.invokedByNative("MethodChannelAlpha").size)

        // native → Dart: saving a mapped key sends it, an unmapped one does not.
        PrimitiveDataStorage.saveBoolean(PrimitiveDataStorage.KEY_HIDE_OFFLINE_USERS, true)
        PrimitiveDataStorage.saveString("localOnly", "x")
        settle()
        // drop(sent) skips calls made before the baseline; a single new entry means the unmapped
        // save sent nothing, and the Boolean went out as the string "true" with type bool.
        val out = outgoing(messenger).drop(sent)
        assertEquals(listOf(PrimitiveDataStorage.Arguments("update", "filterHideOfflineUsers", "true", "bool")), out)

        // the full sync sends every stored mapped key, the udid always
        val before = messenger.invokedByNative("MethodChannelAlpha").size
        assertEquals(true, call(messenger, "syncAllLegacyStorageToFlutter()").result)
        settle()
        val keys = outgoing(messenger).drop(before).map { it.key }.toSet()
        assertTrue(keys.containsAll(listOf("accountUdid", "filterAgeFrom", "filterHideOfflineUsers")))
        // accountUsername was deleted above, so the full sync has nothing to send for it.
        assertFalse(keys.contains("accountUsername"))

        // clearAll ignores key, value and type; afterwards the preferences are empty, mapped keys
        // included.
        call(messenger, "syncLocalStorage()", json("clearAll", "", "", ""))
        settle()
        assertTrue(prefs.all.isEmpty())

        // a value saved right after a clear is kept
        repeat(20) {
            // Repeated because a clear that completed after the save would wipe it only on some
            // runs; the 20 ms wait gives any pending write time to land before the check.
            PrimitiveDataStorage.clearAll(false)
            PrimitiveDataStorage.saveString(PrimitiveDataStorage.KEY_USERNAME, "kim", false)
            Thread.sleep(20)
            assertEquals("kim", prefs.getString("kUsername", null))
        }
    }

    @Test
    fun updateShareLocationDataAnswersTrue() {
        // Answers true for the false sent here.
        assertEquals(true, call(startMessenger(), "updateShareLocationData()", false).result)
    }

    @Test
    fun playIntegrityTokenAndErrors() {
        val messenger = startMessenger()
        // Both nonce and cloudProjectNumber are required; leaving out the project number, as at
        // the end, yields INVALID_ARGS.
        val args = mapOf("nonce" to "bm9uY2Vub25jZW5vbmNl", "cloudProjectNumber" to "123456")
        // setOutcome fixes what the next integrity request yields: a token with code 0 succeeds,
        // and the token is the result.
        IntegrityManagerFactory.setOutcome("token-1", 0)
        assertEquals("token-1", call(messenger, "requestPlayIntegrityToken", args).result)

        IntegrityManagerFactory.setOutcome(null, -10)
        val failed = call(messenger, "requestPlayIntegrityToken", args)
        // A failure becomes INTEGRITY_ERROR_ followed by the numeric code, with a readable message
        // for codes the handler knows and a generic "Unknown error (code: n)" otherwise, as -42
        // shows.
        assertEquals("INTEGRITY_ERROR_-10", failed.errorCode)
        assertEquals("Nonce is too short.", failed.errorMessage)
        IntegrityManagerFactory.setOutcome(null, -42)
        assertEquals("Unknown error (code: -42)", call(messenger, "requestPlayIntegrityToken", args).errorMessage)

        assertEquals("INVALID_ARGS", call(messenger, "requestPlayIntegrityToken", mapOf("nonce" to "n")).errorCode)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A name no handler knows gets a notImplemented reply rather than an error.
        assertTrue(call(startMessenger(), "noSuchMethod").notImplemented)
    }

    @Test
    fun udidIsMadeOnceThenKept() {
        // Only boots the app so that its application and storage exist; the messenger itself is
        // not used.
        startMessenger()
        val first = AccountApplication.udid()
        // Clearing the regular preferences leaves the udid unchanged, and the same value is found
        // in the persistent preferences under keyAccountUdid.
        AppSettingsApplication.wapxSharedPreferences().edit().clear().commit()
        assertEquals(first, AccountApplication.udid())
        assertEquals(first, AppSettingsApplication.wapxSharedPreferencesPersistent().getString("keyAccountUdid", null))
    }

    @Test
    fun volumeControlSetsAndReadsTheMusicVolume() {
        val messenger = startMessenger()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // setVolume takes a fraction of the maximum and answers null; with a maximum of 15, 0.5
        // gives index 7 after truncation.
        assertNull(await(messenger.sendToNative("volume_control", "setVolume", mapOf("vol" to 0.5))).result)
        assertEquals((0.5 * max).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // getVolume answers index / max as a Double, so with a maximum of 15 it returns 7 / 15 ≈
        // 0.467, not the 0.5 that was sent.
        val volume = await(messenger.sendToNative("volume_control", "getVolume", null)).result as Double
        assertEquals((0.5 * max).toInt().toDouble() / max, volume, 1e-9)

        // The volume given as the Int 1 rather than a Double is refused with INVALID_ARGUMENTS.
        val bad = await(messenger.sendToNative("volume_control", "setVolume", mapOf("vol" to 1)))
        assertEquals("INVALID_ARGUMENTS", bad.errorCode)
        // dispose must reply with success, with neither an error code nor notImplemented.
        val disposed = await(messenger.sendToNative("volume_control", "dispose", null))
        assertTrue(disposed.replied)
        assertNull(disposed.errorCode)
        assertNotEquals(true, disposed.notImplemented)
    }

    /**
     * The string Dart sends for syncLocalStorage(): an Arguments serialized by Gson.
     */
    private fun json(command: String, key: String, value: String, type: String) =
        Gson().toJson(PrimitiveDataStorage.Arguments(command, key, value, type))

    /**
     * Every call native code made to Dart on the channel, in order, each asserted to be
     * syncLocalStorage() and decoded from its JSON string back into Arguments so whole entries can
     * be compared with equals.
     */
    private fun outgoing(messenger: BinaryMessenger) = messenger.invokedByNative("MethodChannelAlpha")
        .onEach { assertEquals("syncLocalStorage()", it.method) }
        .map { Gson().fromJson(it.arguments as String, PrimitiveDataStorage.Arguments::class.java) }
}
