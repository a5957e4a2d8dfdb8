/*
 * Boots MainActivity, sends initializeKotlin and getDeviceCapabilities as Dart would, and prints
 * the results. It asserts nothing of its own.
 */
package com.drasario

import com.drasario.ChannelTestSupport.call
import com.drasario.ChannelTestSupport.startMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric (WapxApplication, then MainActivity from the launcher) and acts
 * as the Dart side on MethodChannelAlpha. Run: mvn -q test -Dtest=StartApp -Dredirect.test.output=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val messenger = startMessenger()
        // call throws if no reply comes within its timeout, which is the only failure this test
        // can report.
        println("initializeKotlin -> " + call(messenger, "initializeKotlin").result)
        println("getDeviceCapabilities -> " + call(messenger, "getDeviceCapabilities").result)
    }
}
