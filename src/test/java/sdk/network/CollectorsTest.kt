/*
 * Robolectric checks of each data collector against seeded Android system services, covering what
 * each collector reports or stores. Every test starts from freshContext, which drops the SDK's
 * process-wide singletons and database. It then grants permissions and seeds the location,
 * telephony, Wi-Fi, battery, connectivity or usage-stats shadows before calling a collector. Work
 * that starts collection runs through onIo, so this thread keeps serving the main looper, and
 * waitFor polls until asynchronous results reach the pending measurement queue that pending reads.
 * Tests that register callbacks end with onStop or stopAll, so later tests do not inherit them.
 */
package sdk.network

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import sdk.data.VoiceCallSample
import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.enums.Trusted
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.network.CrowdTestSupport.freshContext
import sdk.network.CrowdTestSupport.grant
import sdk.network.CrowdTestSupport.onIo
import sdk.network.CrowdTestSupport.waitFor
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.RemoteConfigurationDto
import sdk.network.data.remote.model.VoiceCallConfig
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.connectivity.ConnectivityListener
import sdk.network.repository.collectors.location.LocationCollector
import sdk.network.repository.collectors.mobile.MobileCollector
import sdk.network.repository.collectors.wifi.WiFiCollector
import sdk.servers.SntpServer

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    /**
     * Opens the database singleton and reads the queue of measurements not yet uploaded. Each call
     * reads again, so repeated calls inside one test see samples written in between.
     */
    private fun pending(ctx: Context) = CrowdDatabaseHelper.getInstance(ctx).getPendingMeasurements()

    @Test
    fun locationSnapshotCarriesItsCountryAndBecomesACoverageSample() {
        val ctx = freshContext()
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix becomes the GPS provider's last known location. The collector must derive the
        // country code "FR" from these coordinates, which the bundled-border lookup in
        // CrowdStoreTest also maps to France.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85; longitude = 2.35; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // The collection manager is created before collecting, and the stored coverage sample is
        // then read from its queue.
        ServiceLocator.createCollectionManager(ctx)
        assertEquals(CollectionState.STARTED, onIo { LocationCollector.collect() })
        // Both conditions are awaited because collect returns STARTED before the snapshot and the
        // stored coverage sample appear.
        waitFor { LocationCollector.locationSnapshot != null && pending(ctx).isNotEmpty() }
        val snapshot = LocationCollector.locationSnapshot!!
        assertEquals("FR" to 48.85, snapshot.countryCode to snapshot.lat)
        assertEquals(MeasurementType.COVERAGE, pending(ctx).single().type)
        // The stored data is JSON text, so the country is checked as a substring of it.
        assertTrue(pending(ctx).single().data.contains("\"countryCode\":\"FR\""))
    }

    @Test
    fun mobileSnapshotHasTheSimAndItsRegisteredCells() {
        val ctx = freshContext()
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_BASIC_PHONE_STATE, Manifest.permission.READ_PHONE_STATE)
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        // The operator code "24001" agrees with the mcc "240" and mnc "01" set on the cells below,
        // so the asserted mcc and mnc hold whichever source the collector uses.
        shadowOf(tm).setSimOperator("24001")
        shadowOf(tm).setSimOperatorName("Telia")
        // Maps the default data subscription to this same manager, so the collector's lookup of
        // the data SIM's manager returns the seeded one.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm)
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("240").setMnc("01").setCi(1234).setPci(7).setTac(99).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()
        // The neighbour cell is not registered, and registeredCells.single() below shows that only
        // registered cells are kept.
        val neighbour = CellInfoLteBuilder.newBuilder().setRegistered(false)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("240").setMnc("01").setCi(555).build()).build()
        shadowOf(tm).setAllCellInfo(listOf(cell, neighbour))
        val collector = MobileCollector.getInstance(ctx, ConnectivityCollector.getInstance(ctx))
        assertEquals(CollectionState.STARTED, onIo { collector.collect() })
        val sim = collector.getMobileSnapshot().dataConnectionSim!!
        assertEquals(listOf("Telia", "240", "01"), listOf(sim.carrier, sim.mcc, sim.mnc))
        val registered = sim.registeredCells.single()
        assertEquals(1234L, registered.cellId)
        // Worked values: PCI 7, TAC 99 and RSRP -95 come through unchanged as physicalId, areaCode
        // and rsrp. CI 1234 arrives as the Long cellId 1234L.
        assertEquals(listOf(7, 99, -95), listOf(registered.physicalId, registered.areaCode, registered.rsrp))
        // the user makes the other SIM the data SIM: the callback follows it
        val other = ReflectionHelpers.callConstructor(TelephonyManager::class.java, ClassParameter.from(Context::class.java, ctx))
        // A second TelephonyManager, built with the Context constructor, has its own shadow, so
        // the callback it records can be told apart from the first manager's.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, other)
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2)
        shadowOf(ctx.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(emptyList())
        // After the default data subscription and the active list change, idling the main looper
        // lets the collector react. It must then have moved its TelephonyCallback onto the manager
        // for subscription 2.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(shadowOf(other).lastTelephonyCallback)
        // Stops the collector, so its registrations do not carry into later tests.
        runBlocking { collector.onStop() }
    }

    @Test
    fun wifiSnapshotHasTheConnectedApAndTheNearbyOnes() {
        val ctx = freshContext()
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
        val wm = ctx.getSystemService(WifiManager::class.java)
        // The connection info carries no security string. The expected security value can
        // therefore only come from the scan result whose BSSID matches the connected AP.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            val s = shadowOf(it); s.setSSID("home"); s.setBSSID("aa:bb:cc:dd:ee:ff"); s.setRssi(-55)
            s.setFrequency(5180); s.setNetworkId(1); s.setLinkSpeed(400)
        })
        shadowOf(wm).setScanResults(listOf(
            ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -55, 5180),
            ShadowScanResult.newInstance("cafe", "11:22:33:44:55:66", "[ESS]", -80, 2412)))
        // wiFiSnapshot is read on the collector object itself. The null seen after the permission
        // is denied, with no new collect, shows the snapshot is computed on each read.
        val snapshot = WiFiCollector.getInstance(ctx, ConnectivityCollector.getInstance(ctx)).wiFiSnapshot!!
        assertTrue(snapshot.isConnected)
        // nearbyCount is 2 because both scan results count, including the connected AP. linkSpeed
        // 400 and frequency 5180 come from the connection info.
        assertEquals(listOf<Any?>("home", "aa:bb:cc:dd:ee:ff", -55, 5180, "[WPA2-PSK-CCMP][ESS]", 2, 400),
            listOf(snapshot.ssid, snapshot.bssid, snapshot.signalDbm, snapshot.frequency, snapshot.security, snapshot.nearbyCount, snapshot.linkSpeed))
        assertEquals(-80, snapshot.nearbyAps.single { it.bssid == "11:22:33:44:55:66" }.signalDbm)
        // without the location permission there is no snapshot
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(null, WiFiCollector.wiFiSnapshot)
    }

    @Test
    fun systemInfoReadsBatteryMemoryScreenThermalAndGeneral() {
        val ctx = freshContext()
        // A sticky broadcast stays available to a later read of the battery state. Level 40 of
        // scale 50 gives 40 * 100 / 50 = 80 percent, and the charging status makes isCharging
        // true.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val info = SystemInfoCollector.initialize(ctx).collectSystemInfo()
        assertEquals(listOf<Any?>(80, true), listOf(info.batteryInfo.percent, info.batteryInfo.isCharging))
        // sdkInt reflects the platform level the emulated device runs at, which must be 35 here.
        assertEquals(35 to "com.drasario", info.generalInfo.sdkInt to info.generalInfo.appPackageName)
        assertNotNull(info.memoryInfo.totalRamBytes)
        assertEquals("NONE", info.thermalInfo.thermalStatus)
        // No screen state is seeded, so the default emulated power state must read as interactive.
        assertEquals(true, StandbyMonitor.init(ctx).isDeviceInteractive())
    }

    @Test
    fun connectivityChangesReachTheListeners() {
        val ctx = freshContext()
        val collector = ConnectivityCollector.getInstance(ctx)
        // collect registers the network callback that the test drives directly below.
        onIo { collector.collect() }
        val seen = mutableListOf<ConnectivityInfo>()
        collector.addListener(object : ConnectivityListener {
            override fun onConnectivityChanged(info: ConnectivityInfo) { seen.add(info) }
        })
        // single() also checks that exactly one callback is registered.
        val callback = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The capabilities have a cellular transport and no not-metered flag, so the first change
        // must be MOBILE with isMetered true.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps)
        // Losing the same network (id 7) must produce NONE.
        callback.onLost(ShadowNetwork.newInstance(7))
        assertEquals(listOf(ConnectivityType.MOBILE, ConnectivityType.NONE), seen.map { it.type })
        assertEquals(true, seen.first().mobileInfo?.isMetered)
        runBlocking { collector.onStop() }
        // onStop must unregister the network callback, leaving the list empty.
        assertTrue(shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun standbyBucketAndGrantedPermissionsAreRead() {
        val ctx = freshContext()
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
        // The RARE standby bucket must map to StandbyBucket.RARE.
        assertEquals(StandbyBucket.RARE, StandbyMonitor.init(ctx).standbyBucket)
        // the package manager's record of what the user granted
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
        // Builds grant flags aligned index by index with requestedPermissions. Only fine location
        // is flagged REQUESTED_PERMISSION_GRANTED, so the collector, which reads these package
        // flags, must list it and must leave out READ_PHONE_STATE.
        info.requestedPermissionsFlags = IntArray(info.requestedPermissions!!.size) {
            if (info.requestedPermissions!![it] == Manifest.permission.ACCESS_FINE_LOCATION) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
        }
        // init must run before getGrantedPermissions, which reads through the context stored here.
        PermissionCollector.init(ctx)
        val granted = PermissionCollector.getGrantedPermissions()
        assertTrue(granted.toString(), Manifest.permission.ACCESS_FINE_LOCATION in granted)
        assertTrue(Manifest.permission.READ_PHONE_STATE !in granted)
    }

    /** Rings, answers and hangs up a call while the voice collector runs; answers what was stored. */
    private fun callStored(ctx: Context): String {
        grant(Manifest.permission.READ_PHONE_STATE)
        ServiceLocator.createCollectionManager(ctx)
        // A remote configuration with a voice call config is installed before collecting, so the
        // voice collector starts under it.
        RemoteConfig.update(RemoteConfigurationDto(voiceCallConfig = VoiceCallConfig(0L, true)))
        val tm = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        // The voice network type is LTE, and the stored callType must then be VOLTE.
        tm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals(CollectionState.STARTED, onIo { VoiceCallCollector.collect() })
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // Waiting until the ringing state is registered ensures the collector sees every state in
        // order: ringing, off-hook, idle.
        waitFor { VoiceCallCollector.isCallActive }
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // Keeps the call off-hook for more than a second before hanging up.
        Thread.sleep(1100)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        waitFor { pending(ctx).isNotEmpty() }
        // The collector stops before the queue is read. single() then proves that one call
        // produced exactly one stored sample.
        runBlocking { VoiceCallCollector.onStop() }
        val stored = pending(ctx).single()
        assertEquals(MeasurementType.VOICE_CALL, stored.type)
        return stored.data
    }

    @Test
    fun voiceCallFromRingingToEndIsStored() {
        val ctx = freshContext()
        // use closes the local SNTP server when the block ends. The server list and port point the
        // time provider at it, so the stored call's time is TRUSTED.
        val data = SntpServer().use { ntp ->
            TrueTimeProvider.ntpServers = listOf("127.0.0.1"); NtpClient.port = ntp.port
            callStored(ctx)
        }
        assertTrue(data, data.contains("\"callType\":\"VOLTE\"") && data.contains("\"trusted\":\"TRUSTED\""))
    }

    @Test
    fun voiceCallIsStoredOnUntrustedTimeWhenNtpFails() {
        // freshContext leaves the NTP server list empty, so no time fetch can succeed and the
        // sample carries NOT_TRUSTED.
        val data = callStored(freshContext()) // no NTP server answers
        assertTrue(data, data.contains("\"trusted\":\"NOT_TRUSTED\""))
    }

    @Test
    fun trueTimeComesFromTheSntpServerAndIsUntrustedWithoutIt() {
        val ctx = freshContext()
        val provider = ServiceLocator.createTrueTimeCollector(ctx)
        // Before any server answers, the provider reports NOT_TRUSTED time.
        assertEquals(Trusted.NOT_TRUSTED, runBlocking { provider.getTrueTime() }.trusted)
        SntpServer { CrowdTestSupport.NOW }.use { ntp ->
            TrueTimeProvider.ntpServers = listOf("127.0.0.1"); NtpClient.port = ntp.port
            // With the server answering NOW, a fetch followed by a read gives TRUSTED time within
            // 2000 ms of NOW.
            val time = runBlocking { provider.fetchNtpTime(); provider.getTrueTime() }
            assertEquals(Trusted.TRUSTED, time.trusted)
            assertTrue(Math.abs(time.timestamp - CrowdTestSupport.NOW) < 2000)
        }
        val again = ServiceLocator.createTrueTimeCollector(freshContext())
        // freshContext emptied the server list, so loopback is set again. The earlier server is
        // closed, so fetchNtpTime throws and getTrueTime falls back to NOT_TRUSTED.
        TrueTimeProvider.ntpServers = listOf("127.0.0.1") // nothing listens there now
        assertTrue(runCatching { runBlocking { again.fetchNtpTime() } }.isFailure)
        assertEquals(Trusted.NOT_TRUSTED, runBlocking { again.getTrueTime() }.trusted)
    }

    @Test
    fun grantingAPermissionResetsTheCollectors() {
        val ctx = freshContext()
        ServiceLocator.createCollectionManager(ctx)
        // startAll without permissions leaves location at MISSING_PERMISSIONS, the starting point
        // for the reset.
        onIo { CollectionManager.startAll() }
        assertEquals(CollectionState.MISSING_PERMISSIONS, LocationCollector.collectionState)
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // what the app-ops watcher runs when fine location becomes granted
        onIo { resetCollectors(true, CollectorKind.NETWORK) }
        assertEquals(CollectionState.STARTED, LocationCollector.collectionState)
        assertEquals(CollectionState.STARTED, VoiceCallCollector.collectionState)
        // a second reset restarts location too (it used to stay stopped)
        onIo { resetCollectors(true, CollectorKind.NETWORK) }
        assertEquals(CollectionState.STARTED, LocationCollector.collectionState)
        // stopAll ends every collector, so none runs into the next test.
        CollectionManager.stopAll()
    }
}
