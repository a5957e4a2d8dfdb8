/*
 * Checks the partner adapter named "draderia" through PartnerRegistry, in one fixed order on one
 * adapter instance. A config that lists the adapter initializes it. Allowed location consent plus
 * warm-up starts the SDK and enqueues its presence work, and withdrawn consent stops it and
 * cancels that work. Clearing all user data then empties the SDK's record store, and awaitUntil
 * waits for the asynchronous start and stop.
 */
package com.ixdatra.adapters.draderia

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixdatra.CoreTestApp
import com.ixdatra.awaitUntil
import com.ixdatra.config.models.AdapterDefinition
import com.ixdatra.config.models.ConfigSnapshot
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource
import com.ixdatra.partners.PartnerRegistry
import io.draderia.sdk.DataRecordBuilder
import io.draderia.sdk.Draderia
import io.draderia.sdk.DraderiaTestSupport
import io.draderia.sdk.RecordManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as launched, with the partners its manifest lists. */
class DraderiaTestApp : CoreTestApp() {
    /**
     * findAdapter below depends on this to return the adapter rather than null.
     */
    override val manifestAdapters = true
}

@RunWith(RobolectricTestRunner::class)
@Config(application = DraderiaTestApp::class)
class DraderiaAdapterTest {

    @Test
    fun registryInitializesStartsStopsAndClearsDraderia(): Unit = runBlocking {
        // preload = false leaves no config held, so the start has to fetch one before presence
        // work appears.
        val app = DraderiaTestSupport.setUp(preload = false)
        // Looks up the SDK's presence unique work; it is null until the SDK has enqueued it.
        fun presence() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("io.draderia.sdk.presence").get().firstOrNull()
        val adapter = PartnerRegistry.findAdapter("draderia")!!

        PartnerRegistry.initializeAdapters(app, ConfigSnapshot(listOf(AdapterDefinition("draderia"))))
        assertTrue(adapter.isInitialized)

        ConsentManager.set(app, ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        PartnerRegistry.warmUpAdapters(app)
        // Start and scheduling happen asynchronously, so the test polls until the work exists
        // before checking its state.
        awaitUntil { adapter.isStarted && presence() != null }
        assertTrue(Draderia.isStarted())
        assertEquals(WorkInfo.State.ENQUEUED, presence()!!.state)

        // Consent changes only through ConsentManager, with no registry call, so the adapter has
        // to react to the consent change by itself.
        ConsentManager.set(app, ConsentData(allowLocation = false, consentSource = ConsentSource.APP), true)
        awaitUntil { adapter.isStopped }
        assertEquals(WorkInfo.State.CANCELLED, presence()!!.state)

        // A stored record gives clearAllUserData something to remove, so the zero count shows the
        // clear reached the SDK's store.
        RecordManager.storeRecord(app, DataRecordBuilder.buildRecord(app))
        PartnerRegistry.clearAllUserData(app)
        assertEquals(0, DraderiaTestSupport.dao().count())
    }
}
