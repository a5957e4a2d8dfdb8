/*
 * Checks what the core does at launch and over the Flutter channel. Discovery of products and
 * adapters happens once, and activity and process lifecycle listeners fire. initializeKotlin
 * starts the core and initializes only the partners whose init succeeds.
 */
package com.ixdatra

import android.app.Activity
import com.drasario.ChannelTestSupport.call
import com.drasario.ChannelTestSupport.startMessenger
import com.drasario.FlutterApplication
import com.ixdatra.lifecycle.ActivityLifecycle
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.products.ProductRegistry
import com.ixdatra.sdk.netsignal.NetSignalSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class CoreStartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * CoreTestApp's launch has already run discovery. A second initialize must leave the same
     * adapter and product lists rather than add duplicates.
     */
    @Test
    fun launchDiscoversProductsAndAdaptersOnce() {
        assertSame(app, Ixdatra.context)
        assertEquals(listOf(NetSignalSdk), ProductRegistry.products)
        assertEquals(setOf("recording", "refusing"), PartnerRegistry.adapters.map { it.id }.toSet())
        val adapters = PartnerRegistry.adapters.toList()

        com.ixdatra.internal.initialize(app)
        assertEquals(adapters, PartnerRegistry.adapters)
        assertEquals(listOf(NetSignalSdk), ProductRegistry.products)

        // the activity callbacks are registered: the started activity is the current one
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity, ActivityLifecycle.current)
        // Launch alone does not start the core.
        assertFalse(Ixdatra.isStarted)
    }

    /**
     * Each listener removes itself inside its own callback, yet both a and b are still heard, so
     * dispatch must cope with the listener list changing under it. Sets are compared because order
     * is not part of the rule.
     */
    @Test
    fun listenersMayRemoveThemselvesInTheirCallbacks() {
        val heard = mutableListOf<String>()
        for (name in listOf("a", "b")) {
            ActivityLifecycle.addListener(object : ActivityLifecycle.Listener() {
                override fun onResume(activity: Activity) { heard += "resume $name"; ActivityLifecycle.removeListener(this) }
            })
            ProcessLifecycle.addListener(object : ProcessLifecycle.Listener() {
                override fun onForeground() { heard += "foreground $name"; ProcessLifecycle.removeListener(this) }
            })
        }
        // Initialized after the listeners are added; building the activity then brings both a
        // resume and a foreground.
        ProcessLifecycle.initialize(app)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(setOf("resume a", "resume b", "foreground a", "foreground b"), heard.toSet())
    }

    @Test
    fun initializeKotlinStartsThePartnersThatPassTheirInit() {
        val messenger = startMessenger()
        // FlutterApplication is not among the objects resetCore clears, so its flag is cleared
        // here before the call.
        FlutterApplication.isKotlinInitialized = false
        call(messenger, "initializeKotlin")
        awaitUntil { Ixdatra.isStarted }

        val refusing = PartnerRegistry.findAdapter("refusing")!!
        assertTrue(recording().isInitialized)
        // Refusing failed its init, so it is not initialized and ends up stopped.
        assertFalse(refusing.isInitialized)
        awaitUntil { refusing.isStopped }
        // without consent, the initialized partner waits
        assertEquals(listOf("initialize"), recording().calls)
        // Without consent, only the partner that passed its init is ready, and it has not been
        // started.
        assertEquals(listOf(recording()), PartnerRegistry.readyAdapters)
    }
}
