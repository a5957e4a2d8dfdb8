/*
 * Robolectric tests drive the SDK's network measurement code against two local servers: a
 * SpeedTestNode serving download, upload and TCP latency endpoints, and a DohResolver with a fixed
 * name table. setUp points the DoH client and the TCP ping port at them, loads a remote
 * configuration and creates the context, so every test calls it first; tearDown closes both
 * servers. Speed-test cases check listener phases, throughput status and the rows left pending in
 * the SDK database; background cases run a TestManager on a simulated cellular network and read
 * each outcome from the stats table. Others call the traceroute, ping and DoH clients directly.
 */
package sdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import sdk.data.enums.MeasurementType
import sdk.data.enums.Trusted
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.stats.TestExecutionResult
import sdk.data.model.test.SpeedTestResult
import sdk.data.model.test.ThroughputStatus
import sdk.network.CrowdTestSupport.NOW
import sdk.network.CrowdTestSupport.freshContext
import sdk.network.CrowdTestSupport.onIo
import sdk.network.CrowdTestSupport.trueTime
import sdk.network.CrowdTestSupport.waitFor
import sdk.network.data.manager.CollectionManager
import sdk.network.data.manager.TestManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.doh.DnsOverHttpClient
import sdk.network.data.remote.doh.IpVersion
import sdk.network.data.remote.model.MultiLatencyTestConfig
import sdk.network.data.remote.model.RemoteConfigurationDto
import sdk.network.data.remote.network.TracerouteEngine
import sdk.network.data.remote.ping.PingClient
import sdk.network.data.remote.speedtest.SpeedTestBackgroundConfig
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestListener
import sdk.network.data.remote.speedtest.SpeedTestPhase
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector
import sdk.servers.DohResolver
import sdk.servers.SpeedTestNode

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    /**
     * JUnit makes a new instance, and so a new node and resolver, for each test, and tearDown
     * closes both, so no test sees another's node counters.
     */
    private val node = SpeedTestNode()
    private val doh = DohResolver(mapOf("speed.example" to listOf("127.0.0.1"), "localhost" to listOf("127.0.0.1")))
    private lateinit var ctx: Context

    private fun speedConfig(durationMs: Long = 800) = SpeedTestConfig(
        "${node.baseUrl}/down", "${node.baseUrl}/up", "127.0.0.1", durationMs, 0, 1, 2, 65_536, 200,
        Long.MAX_VALUE, Long.MAX_VALUE
    )

    /**
     * The DoH endpoint and ping port are set on the client classes, not on instances, so every
     * client made later uses the local servers.
     */
    private fun setUp(config: RemoteConfigurationDto = RemoteConfigurationDto(speedTestConfig = speedConfig())) {
        ctx = freshContext()
        DnsOverHttpClient.endpointUrl = doh.url
        PingClient.tcpPort = node.latencyPort
        RemoteConfig.update(config)
    }

    @After
    fun tearDown() {
        node.close()
        doh.close()
    }

    /**
     * Keeps phases in the order reported and counts download progress calls; the listener's other
     * members need no override here, so they have default bodies.
     */
    private class Recorder : SpeedTestListener {
        val phases = mutableListOf<SpeedTestPhase>()
        var downloadProgress = 0
        override fun onPhaseChanged(phase: SpeedTestPhase) { phases.add(phase) }
        override fun onDownloadProgress(bps: Long, progress: Float) { downloadProgress++ }
    }

    private fun pendingTypes() = CrowdDatabaseHelper.getInstance(ctx).getPendingMeasurements()

    @Test
    fun foregroundFullTestReportsEachPhaseAndStoresTheSample() {
        setUp()
        val engine = ServiceLocator.createSpeedTestEngine(ctx)
        val listener = Recorder()
        val result = onIo { engine.runFullTest(listener) }!!
        assertEquals(listOf(SpeedTestPhase.IDLE, SpeedTestPhase.LATENCY, SpeedTestPhase.DOWNLOAD, SpeedTestPhase.UPLOAD,
            SpeedTestPhase.COMPLETED), listener.phases)
        assertEquals(ThroughputStatus.BOTH_SUCCESS, result.throughputStatus)
        assertTrue(result.downloadBps > 0 && result.uploadBps > 0 && result.latencyMs >= 0 && listener.downloadProgress > 0)
        // The node counts what reached it: upload bytes and TCP connects to its latency port, at
        // least five of them for this run.
        assertTrue(node.uploadedBytes.get() > 0 && node.latencyConnects.get() >= 5)
        val stored = pendingTypes().single()
        assertEquals(MeasurementType.SPEED_TEST, stored.type)
        assertTrue(stored.data, stored.data.contains("\"origin\":\"FOREGROUND\"") && stored.data.contains("\"colo\":\"LOC\""))
        // a download host the resolver does not know ends in DNS_FAILED, stored nowhere
        RemoteConfig.update(RemoteConfigurationDto(speedTestConfig = speedConfig().copy(downloadUrl = "http://unknown.example/down")))
        // With the endpoint on loopback port 1 the lookup itself fails, as the last test shows
        // (success false, response code 0), instead of coming back with no addresses.
        DnsOverHttpClient.endpointUrl = "http://127.0.0.1:1/dns-query"
        assertEquals(ThroughputStatus.DNS_FAILED, onIo { engine.runFullTest(listener) }!!.throughputStatus)
        assertEquals(1, pendingTypes().size)
    }

    @Test
    fun resetCancelsARunningTest() {
        // A 1500 ms transfer keeps the download going while reset arrives.
        setUp(RemoteConfigurationDto(speedTestConfig = speedConfig(durationMs = 1500)))
        val engine = ServiceLocator.createSpeedTestEngine(ctx)
        val listener = Recorder()
        // runCatching keeps the run's exception inside the Result, so await hands it back instead
        // of throwing.
        val run = CoroutineScope(Dispatchers.IO).async { runCatching { engine.runFullTest(listener) } }
        waitFor { SpeedTestPhase.DOWNLOAD in listener.phases }
        engine.reset()
        // the running transfer ends at its deadline; nothing after it runs
        waitFor(8000) { run.isCompleted }
        // The cancelled run threw instead of returning a result.
        assertTrue(runBlocking { run.await() }.isFailure)
        assertEquals(SpeedTestPhase.IDLE, listener.phases.last())
        assertFalse(SpeedTestPhase.UPLOAD in listener.phases)
        assertTrue(pendingTypes().isEmpty())
    }

    private fun backgroundManager(): Pair<TestManager, CrowdDatabaseHelper> {
        ServiceLocator.createSpeedTestEngine(ctx)
        val db = CrowdDatabaseHelper.getInstance(ctx)
        PermissionCollector.init(ctx)
        val identity = ServiceLocator.createIdentityManager(ctx)
        val recorder = TestResultRecorder.init(db, identity, StandbyMonitor.init(ctx), PermissionCollector, SystemInfoCollector.initialize(ctx))
        // on a mobile network, with a fresh and accurate location
        onIo { ConnectivityCollector.collect() }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(3), caps) }
        LocationCollector.lastKnownLocationSnapshot =
            LocationSnapshot(trueTime(), "gps", 59.3, 18.0, 0.0, 0f, 5f, 0L, false, "SE", null)
        return TestManager(ctx, ServiceLocator.createPrefs(ctx), CollectionManager, identity, db, StandbyMonitor,
            PermissionCollector, SystemInfoCollector, recorder) to db
    }

    @Test
    fun backgroundSpeedTestRunsWhenTheChecksPassAndIsRefusedByEachFailingOne() {
        // Foreground URLs, host and duration are copied over; maximumExecutionPerMonthMobile = 1
        // allows one run on a mobile network.
        val bg = speedConfig().let {
            SpeedTestBackgroundConfig(it.downloadUrl, it.uploadUrl, it.latencyHost, it.durationMs, 0, 1, 2, 65_536, 200,
                Long.MAX_VALUE, Long.MAX_VALUE, maximumExecutionPerMonthMobile = 1)
        }
        setUp(RemoteConfigurationDto(speedTestBackgroundConfig = bg))
        val (manager, db) = backgroundManager()
        // The first run passes every check and uses up the whole quota of one.
        onIo { manager.performBackgroundSpeedTest(trueTime()) }
        assertEquals(1, ServiceLocator.createPrefs(ctx).bgSpeedTestCountMobile)
        assertTrue(pendingTypes().single().data.contains("\"origin\":\"BACKGROUND\""))
        onIo { manager.performBackgroundSpeedTest(trueTime(NOW + 60_000)) } // quota of one used
        // The quota is also used up here, yet the outcome is SKIPPED_NOT_TRUSTED, so the trust
        // check comes before the quota check.
        onIo { manager.performBackgroundSpeedTest(sdk.data.model.time.TrueTime(NOW + 120_000, Trusted.NOT_TRUSTED, 0)) }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // These capabilities replace the cellular ones and list VPN transport only.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        onIo { manager.performBackgroundSpeedTest(trueTime(NOW + 180_000)) }
        // NOW + 86_400_000 is one day on, so all four runs, from NOW to NOW + 180_000, fall before
        // it and come back in order.
        assertEquals(
            listOf(TestExecutionResult.SUCCESS, TestExecutionResult.SKIPPED_QUOTA, TestExecutionResult.SKIPPED_NOT_TRUSTED, TestExecutionResult.VPN_ACTIVE),
            db.getStatsBefore(trueTime(NOW + 86_400_000L)).map { it.result })
        assertEquals(1, pendingTypes().size)
        // once the 30-day window has passed, a used-up quota allows a run again
        shadowOf(vpn).removeTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        shadowOf(Looper.getMainLooper()).idle() // the collector hears the change
        // 31 * 86_400_000 ms puts this run 31 days after the first, past the 30-day window.
        onIo { manager.performBackgroundSpeedTest(trueTime(NOW + 31 * 86_400_000L)) }
        // single() shows this call now returns only the new run, none of the four earlier rows.
        assertEquals(TestExecutionResult.SUCCESS, db.getStatsBefore(trueTime(NOW + 32 * 86_400_000L)).single().result)
    }

    @Test
    fun multiLatencyTestOverSeveralHostsIsStored() {
        // Two hosts, an address and a name, give two entries in each result list.
        setUp(RemoteConfigurationDto(multiLatencyTestConfig = MultiLatencyTestConfig(60, listOf("127.0.0.1", "localhost"), false)))
        val (manager, _) = backgroundManager()
        onIo { manager.performMultiLatencyTest(trueTime()) }
        val stored = pendingTypes().single()
        assertEquals(MeasurementType.MULTI_LATENCY_TEST, stored.type)
        val test = org.json.JSONObject(stored.data).getJSONObject("multiLatencyTest")
        assertEquals(2, test.getJSONArray("latencyResults").length())
        assertTrue(test.getJSONArray("latencyResults").getJSONObject(1).getBoolean("success"))
        // Index 1 is localhost, which the local resolver maps to 127.0.0.1.
        assertEquals("127.0.0.1", test.getJSONArray("dnsResults").getJSONObject(1).getJSONArray("ips").getString(0))
        // trueTime() with no argument stands at NOW, the time saved as the last multi-latency run.
        assertEquals(NOW, ServiceLocator.createPrefs(ctx).lastMultiLatencyTestTime)
    }

    @Test
    fun tracerouteToLoopbackByNameGivesItsHop() {
        setUp()
        // Assume skips rather than fails the test when neither ping binary exists.
        org.junit.Assume.assumeTrue("needs the system ping", java.io.File("/usr/bin/ping").exists() || java.io.File("/bin/ping").exists())
        val result = runBlocking { TracerouteEngine().executeTraceroute("localhost") }
        val hop = result.tracerouteResults!!.single()
        assertEquals(1 to "127.0.0.1", hop.ttl to hop.ipAddress)
        assertTrue(hop.isSuccessful && hop.responseTimesMs.isNotEmpty())
        assertEquals("127.0.0.1", result.ipAddress)
    }

    @Test
    fun tcpPingToAnOpenAndAClosedPort() {
        setUp()
        val open = PingClient().performMultipleTcpPings("localhost", "127.0.0.1", node.latencyPort, 3, 1000)
        assertTrue(open.success)
        assertEquals(3, open.latencies.size)
        // Nothing in these tests serves port 1, so the pings fail and the result carries an error.
        val closed = PingClient().performMultipleTcpPings("localhost", "127.0.0.1", 1, 3, 1000)
        assertFalse(closed.success)
        assertTrue(closed.error != null)
    }

    @Test
    fun dnsOverHttpsResolvesAKnownNameAndReportsFailures() {
        setUp()
        val known = DnsOverHttpClient().resolve("speed.example", IpVersion.V4)
        assertTrue(known.success)
        assertEquals(listOf("127.0.0.1") to 200, known.ips to known.httpResponseCode)
        assertTrue(DnsOverHttpClient().resolve("nowhere.example", IpVersion.V4).ips.isEmpty())
        DnsOverHttpClient.endpointUrl = "http://127.0.0.1:1/dns-query"
        val down = DnsOverHttpClient().resolve("speed.example")
        // An endpoint that cannot be reached gives success false, latency -1 and response code 0.
        assertEquals(Triple(false, -1L, 0), Triple(down.success, down.totalLatencyMs, down.httpResponseCode))
    }
}
