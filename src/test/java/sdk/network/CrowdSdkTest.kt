/*
 * End-to-end checks of SDK start, stop, manual upload and heartbeat, run against local servers:
 * HiveBackend for the API, SntpServer for time and SpeedTestNode for latency. setUp takes a fresh
 * context, then points the API base URL, upload key, NTP servers and port at these servers and
 * sets the configuration the backend serves. Starts go either through the partner registry's
 * adapter, driven by consent changes, or directly through CrowdSDK.init. waitFor then polls the
 * backend's recorded registrations, configuration requests and samples, as well as the pending
 * queue. tearDown stops the SDK before closing both servers.
 */
package sdk.network

import android.content.Context
import com.ixdatra.CoreTestApp
import com.ixdatra.config.models.AdapterDefinition
import com.ixdatra.config.models.ConfigSnapshot
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource
import com.ixdatra.partners.PartnerRegistry
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sdk.data.model.location.LocationSnapshot
import sdk.network.CrowdTestSupport.freshContext
import sdk.network.CrowdTestSupport.waitFor
import sdk.network.data.jobScheduler.CollectorWorker
import sdk.network.data.jobScheduler.implementation.WorkManagerLite
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.ping.PingClient
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector
import sdk.servers.HiveBackend
import sdk.servers.SntpServer
import sdk.servers.SpeedTestNode

/** The app as launched, with the partners its manifest lists. */
class CrowdTestApp : CoreTestApp() {
    /**
     * Enables the adapters the manifest lists, so findAdapter can return the crowd adapter.
     */
    override val manifestAdapters = true
}

@RunWith(RobolectricTestRunner::class)
@Config(application = CrowdTestApp::class)
class CrowdSdkTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend and SNTP server
     * and their ports.
     */
    private val backend = HiveBackend()
    private val ntp = SntpServer()
    private lateinit var ctx: Context

    /**
     * The default configuration sets version 4 and a 60-minute fetch interval. The first test
     * checks that this version ends up in the preferences.
     */
    private fun setUp(configuration: String? = """{"configVersion":4,"configurationFetchIntervalMinutes":60}""") {
        ctx = freshContext()
        HiveApi.baseUrl = backend.url
        // Uploads use the public key the local backend holds.
        MeasurementUploader.HIVE_EC_PUBLIC_KEY = backend.publicKeyBase64
        TrueTimeProvider.ntpServers = listOf("127.0.0.1")
        NtpClient.port = ntp.port
        backend.configuration = configuration
    }

    @After
    fun tearDown() {
        CrowdSDK.stop(ctx)
        backend.close()
        ntp.close()
    }

    private fun pending() = CrowdDatabaseHelper.getInstance(ctx).getPendingMeasurements()

    @Test
    fun crowdAdapterStartsTheSdkWhichRegistersFetchesTheConfigAndAnswersTheInstanceId() = runBlocking {
        setUp()
        val adapter = PartnerRegistry.findAdapter("p3crowd")!!
        PartnerRegistry.initializeAdapters(ctx, ConfigSnapshot(listOf(AdapterDefinition("p3crowd"))))
        ConsentManager.set(ctx, ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        PartnerRegistry.warmUpAdapters(ctx)
        waitFor(10_000) { adapter.isStarted && backend.registrations.isNotEmpty() }
        val id = CrowdSDK.instanceId.value
        assertTrue(id.isNotEmpty())
        assertEquals(id, JSONObject(backend.registrations.single()).getString("instanceId"))
        assertEquals(id, JSONObject(backend.configurationRequests.single()).getString("instanceId"))
        assertEquals(4L, ServiceLocator.createPrefs(ctx).remoteConfigVersion)
        assertTrue(WorkManagerLite.isScheduled("crowd_sdk_heartbeat"))
        // consent withdrawn: the registry stops the SDK
        ConsentManager.set(ctx, ConsentData(allowLocation = false, consentSource = ConsentSource.APP), true)
        // Withdrawing location consent must stop the adapter and clear the id to an empty string.
        waitFor { adapter.isStopped }
        assertEquals("", CrowdSDK.instanceId.value)
    }

    @Test
    fun aStartWithoutNtpLeavesNothingRunningAndALaterStartSucceeds() = runBlocking {
        setUp()
        // With no NTP server, the start fails after the configuration request. The null
        // collectionManager marks the end of the teardown.
        TrueTimeProvider.ntpServers = emptyList()
        val adapter = PartnerRegistry.findAdapter("p3crowd")!!
        PartnerRegistry.initializeAdapters(ctx, ConfigSnapshot(listOf(AdapterDefinition("p3crowd"))))
        ConsentManager.set(ctx, ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        PartnerRegistry.warmUpAdapters(ctx)
        // the teardown has run to its end once the services are dropped
        waitFor(10_000) { backend.configurationRequests.isNotEmpty() && SdkBootstrap.collectionManager == null }
        assertFalse(adapter.isStarted)
        assertFalse(WorkManagerLite.isScheduled("crowd_sdk_heartbeat"))
        assertEquals(CollectionState.NOT_STARTED, ConnectivityCollector.collectionState)
        // NTP answers again: consent given anew starts the SDK
        TrueTimeProvider.ntpServers = listOf("127.0.0.1")
        // With NTP restored, giving consent again makes the registry start the SDK once more.
        ConsentManager.set(ctx, ConsentData(allowLocation = true, consentSource = ConsentSource.APP), true)
        waitFor(10_000) { adapter.isStarted && backend.registrations.isNotEmpty() }
        assertTrue(WorkManagerLite.isScheduled("crowd_sdk_heartbeat"))
    }

    /**
     * init reports through callbacks, so this waits up to 10 s for onSuccess to deliver the
     * instance id. An error is rethrown.
     */
    private fun initSdk(): String {
        var id: String? = null
        CrowdSDK.init(ctx, onSuccess = { id = it }, onError = { throw it })
        waitFor(10_000) { id != null }
        return id!!
    }

    @Test
    fun aSecondInitAnswersTheError() {
        setUp()
        initSdk()
        var error: Exception? = null
        CrowdSDK.init(ctx, onSuccess = { }, onError = { error = it })
        // The assertion right after the call shows the error callback ran before init returned.
        assertEquals("Init() already called!", error?.message)
    }

    @Test
    fun stopTearsDownOnceRecordsTheFlagAndClearsTheId() {
        setUp()
        initSdk()
        // The pending sample awaited here is the registration sample that the final upload later
        // sends.
        waitFor { backend.registrations.isNotEmpty() && pending().isNotEmpty() }
        CrowdSDK.stop(ctx)
        assertEquals("", CrowdSDK.instanceId.value)
        assertTrue(PreferenceUtils.getBoolean(CrowdDatabaseHelper.getInstance(ctx), "is_stop_called"))
        assertFalse(WorkManagerLite.isScheduled("crowd_sdk_heartbeat"))
        assertEquals(null, SdkBootstrap.collectionManager)
        assertEquals(null, CrowdSDK.speedTestEngine)
        assertEquals(CollectionState.NOT_STARTED, ConnectivityCollector.collectionState)
        // the final upload sends the registration sample
        waitFor { backend.samples.isNotEmpty() }
        CrowdSDK.stop(ctx)
        // A second stop must not upload again: after 300 ms the backend still holds exactly one
        // sample.
        Thread.sleep(300)
        assertEquals(1, backend.samples.size)
        // the next init schedules the heartbeat again
        initSdk()
        assertTrue(WorkManagerLite.isScheduled("crowd_sdk_heartbeat"))
    }

    @Test
    fun manualUploadSendsTheQueueAndKeepsItWhenTheUploadFails() {
        setUp()
        initSdk()
        waitFor { pending().isNotEmpty() }
        backend.uploadStatus = 503
        CrowdSDK.triggerManualUpload()
        Thread.sleep(500)
        // A 503 answer must leave the single sample queued.
        assertEquals(1, pending().size)
        backend.uploadStatus = 200
        // Dropping the uploader makes the next manual upload start from a new one.
        SdkBootstrap.uploader = null // as after a heartbeat's upload
        CrowdSDK.triggerManualUpload()
        waitFor { pending().isEmpty() }
        assertTrue(JSONObject(backend.samples.single()).getString("type") == "REGISTRATION")
    }

    @Test
    fun heartbeatCollectsAndRunsTheBackgroundTestsTheConfigEnables() {
        SpeedTestNode().use { node ->
            setUp("""{"configVersion":5,"multiLatencyTestConfig":{"executionIntervalMinutes":60,"targetHosts":["127.0.0.1"]}}""")
            PingClient.tcpPort = node.latencyPort
            sdk.network.data.remote.doh.DnsOverHttpClient.endpointUrl = "http://127.0.0.1:1/dns-query"
            // The stop flag is stored as the string "false", so doWork runs.
            PreferenceUtils.putString(CrowdDatabaseHelper.getInstance(ctx), "is_stop_called", "false")
            // A last known location tagged "SE" is supplied for the heartbeat's samples.
            LocationCollector.lastKnownLocationSnapshot =
                LocationSnapshot(CrowdTestSupport.trueTime(), "gps", 59.3, 18.0, 0.0, 0f, 5f, 0L, false, "SE", null)
            assertTrue(CrowdTestSupport.onIo { CollectorWorker().doWork(ctx) })
            assertEquals(CollectionState.STARTED, ConnectivityCollector.collectionState)
            val types = backend.samples.map { JSONObject(it).getString("type") }
            assertTrue(types.toString(), "MULTI_LATENCY_TEST" in types)
            // what was sent is deleted (collectors still running may queue new samples meanwhile)
            assertTrue(pending().none { it.data in backend.samples })
            // after stop a run does nothing
            PreferenceUtils.putString(CrowdDatabaseHelper.getInstance(ctx), "is_stop_called", "true")
            // With the flag set to "true", doWork must return false.
            assertFalse(CrowdTestSupport.onIo { CollectorWorker().doWork(ctx) })
        }
    }
}
