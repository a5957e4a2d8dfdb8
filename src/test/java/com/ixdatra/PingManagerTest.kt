/*
 * Drives the real main activity through its Flutter channel to check the periodic ping. The ping
 * stays idle until location sharing is allowed. It runs at once when consent starts it and its
 * stored time is missing or overdue, then waits a full interval between runs. It stops when
 * consent is withdrawn and skips ticks while the process is in the background. The test reads and
 * rewrites the stored last-run time through lastRun, so a fresh ping shows as the value moving
 * away from 1 after the main looper's clock is advanced.
 */
package com.ixdatra

import android.os.Looper
import com.drasario.ChannelTestSupport.call
import com.drasario.FlutterApplication
import com.drasario.screens.MainActivity
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.ping.PingStorage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class PingManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val interval = Duration.ofMinutes(720)

    /**
     * Reads and writes PingStorage's last-run time for the app; the setter unwraps the value, so
     * assigning null throws.
     */
    private var lastRun: Long?
        get() = with(PingStorage) { app.lastRunTime }
        set(value) = with(PingStorage) { app.setLastRunTime(value!!) }

    /** Moves the clock on and gives a ping that was wrongly started the time to finish. */
    private fun advance(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        Thread.sleep(100)
        // This second idle runs whatever was posted to the main looper during the sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pingsOnItsIntervalInTheForegroundOnly() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = main.get().flutterEngine.dartExecutor.binaryMessenger
        FlutterApplication.isKotlinInitialized = false
        call(messenger, "initializeKotlin")
        awaitUntil { Ixdatra.isStarted }
        assertTrue(ProcessLifecycle.isForeground)
        // nothing runs before the user allows it
        advance(interval)
        assertNull(lastRun)

        // consent starts it, and a ping that never ran is due at once
        call(messenger, "updateShareLocationData()", true)
        awaitUntil { lastRun != null }
        // Writing 1 leaves a long-overdue time, yet the running ping still waits for its tick:
        // after 719 minutes the value is still 1, and only the 720th minute brings a run.
        lastRun = 1
        advance(interval.minusMinutes(1))
        assertEquals(1L, lastRun)
        advance(Duration.ofMinutes(1))
        awaitUntil { lastRun != 1L }

        // withdrawn consent stops it; given again, the overdue ping runs at once
        call(messenger, "updateShareLocationData()", false)
        // With consent off, even a full interval with an overdue time leaves the value at 1.
        lastRun = 1
        advance(interval)
        assertEquals(1L, lastRun)
        call(messenger, "updateShareLocationData()", true)
        awaitUntil { lastRun != 1L }

        // in the background the ticks are skipped
        main.pause().stop()
        // The short advance lets the pause and stop reach ProcessLifecycle before isForeground is
        // read.
        advance(Duration.ofSeconds(1))
        assertFalse(ProcessLifecycle.isForeground)
        lastRun = 1
        // Two full intervals give two ticks, and neither runs the overdue ping in the background.
        advance(interval.multipliedBy(2))
        assertEquals(1L, lastRun)
    }
}
