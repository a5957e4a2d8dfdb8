/*
 * Robolectric helpers that act as the Dart side of a Flutter method channel. startMessenger boots
 * MainActivity and returns its engine's messenger, call sends a method on MethodChannelAlpha, and
 * await and settle drive the main looper so handlers and replies posted to it run. Tests call
 * startMessenger first, then call or sendToNative, then read the reply.
 */
package com.drasario

import android.os.Looper
import com.drasario.screens.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does and talks to its engine as Dart would. */
object ChannelTestSupport {
    /**
     * setup() takes the activity through create, start and resume, so the Flutter engine and its
     * channel handlers exist before anything is sent.
     */
    fun startMessenger(): BinaryMessenger =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger

    /** Runs the main looper until the reply has come (replies may be posted from other threads). */
    fun await(reply: BinaryMessenger.Reply, timeoutMs: Long = 10_000): BinaryMessenger.Reply {
        // Polls every 5 ms: idling runs queued main-thread work, and the sleep lets other threads
        // post their reply. With the default 10 000 ms it gives up after about ten seconds, and
        // the check below then throws IllegalStateException.
        val end = System.currentTimeMillis() + timeoutMs
        while (!reply.replied && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(reply.replied) { "no reply" }
        return reply
    }

    /** Runs the main looper for a while, so that posted messages reach the channel. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        // Unlike await, this always runs for the full time, for work whose end gives no reply to
        // wait on.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun call(messenger: BinaryMessenger, method: String, args: Any? = null) =
        await(messenger.sendToNative("MethodChannelAlpha", method, args))

    /** initializeKotlin runs once per process, as on a device. */
    fun initialized(messenger: BinaryMessenger) {
        if (!FlutterApplication.isKotlinInitialized) call(messenger, "initializeKotlin")
    }
}
