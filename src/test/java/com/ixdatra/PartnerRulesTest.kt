/*
 * Checks the partner rules of the core: how AdapterConsent combines its validators, how
 * PartnerRegistry initializes, starts, disables and clears adapters from a config, and how stored
 * consent maps back to values. The registry steps run on other threads, so state changes are
 * awaited.
 */
package com.ixdatra

import android.content.Context
import com.ixdatra.config.models.AdapterDefinition
import com.ixdatra.config.models.ConfigSnapshot
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource
import com.ixdatra.flutter.extensions.toMap
import com.ixdatra.models.factories.PartnerInfoFactory
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.partners.consent.SfbxConsent
import com.ixdatra.partners.consent.TcfConsent
import com.ixdatra.partners.models.AdapterConsent
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class PartnerRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * AdapterConsent combines optional SFBX and TCF validators, each answering true, false or
     * null.
     */
    @Test
    fun adapterConsentLetsSfbxVetoAndTcfDecide() {
        val granted = ConsentData(allowLocation = true, consentSource = ConsentSource.CMP)
        val denied = ConsentData(allowLocation = false, consentSource = ConsentSource.CMP)
        fun sfbx(answer: Boolean?) = object : SfbxConsent() {
            override fun validate(context: Context, consent: ConsentData) = answer
        }
        fun tcf(answer: Boolean?) = object : TcfConsent() {
            override fun validate(consent: ConsentData) = answer
        }
        // With no validators, the result follows the consent's granted flag.
        assertTrue(AdapterConsent().validate(app, granted))
        assertFalse(AdapterConsent().validate(app, denied))
        // An SFBX false vetoes even when TCF says true.
        assertFalse(AdapterConsent(sfbx(false), tcf(true)).validate(app, granted))
        assertTrue(AdapterConsent(sfbx(true), tcf(null)).validate(app, granted))
        // A TCF true grants even for denied consent when SFBX has no answer, and a TCF false
        // refuses even granted consent.
        assertTrue(AdapterConsent(sfbx(null), tcf(true)).validate(app, denied))
        assertFalse(AdapterConsent(tcf = tcf(false)).validate(app, granted))
    }

    /**
     * The config lists recording with extras and an id with no adapter behind it. The unknown id
     * is ignored, recording is initialized with its extras, and refusing, which the config does
     * not list, is only stopped.
     */
    @Test
    fun registryInitializesTheConfiguredAdaptersAndStopsTheRest(): Unit = runBlocking {
        val config = ConfigSnapshot(listOf(AdapterDefinition("recording", mapOf("region" to mapOf("id" to 7))), AdapterDefinition("absent")))
        PartnerRegistry.initializeAdapters(app, config)
        val refusing = PartnerRegistry.findAdapter("refusing") as RecordingAdapter
        assertTrue(recording().isInitialized)
        // Nested extras read back as a map through PartnerInfoFactory.
        assertEquals(mapOf("id" to 7), PartnerInfoFactory.create(app, recording()).extras!!.getMap("region"))
        awaitUntil { refusing.isStopped }
        assertEquals(listOf("stop"), refusing.calls)

        ConsentManager.set(app, ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        PartnerRegistry.warmUpAdapters(app)
        awaitUntil { recording().isStarted }
        // Disabling stops the partner and keeps it stopped even when consent is set again;
        // enabling starts it.
        PartnerRegistry.disableAdapter(app, "recording", true)
        awaitUntil { recording().isStopped }
        ConsentManager.set(app, ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        // A start that should not happen cannot be awaited, so a fixed pause gives a wrong start
        // time to appear.
        Thread.sleep(50)
        assertFalse(recording().isStarted)
        PartnerRegistry.disableAdapter(app, "recording", false)
        awaitUntil { recording().isStarted }

        // Clearing user data reaches every partner, the stopped one included.
        PartnerRegistry.clearAllUserData(app)
        // The exact hook order for the whole sequence.
        assertEquals(listOf("initialize", "start", "stop", "start", "clear"), recording().calls)
        assertEquals("clear", refusing.calls.last())
    }

    @Test
    fun storedConsentReadsBackWithItsDate() {
        // The timestamp has a milliseconds part, so the check shows the milliseconds survive
        // storage.
        val date = Date(1_700_000_000_123)
        ConsentManager.set(app, ConsentData(allowLocation = true, consentSource = ConsentSource.CMP, iabString = "CP1", date = date), false)
        val stored = ConsentManager.get(app)!!
        // toMap gives the date as epoch milliseconds, the granted flag, the IAB string and the
        // source as its name.
        assertEquals(mapOf("date" to date.time, "granted" to true, "iabString" to "CP1", "source" to "CMP"), stored.toMap())
    }
}
