/*
 * Checks the network type and VPN state reported by both providers against Robolectric's
 * ConnectivityManager. The factory's provider reads the active network's NetworkCapabilities, and
 * LegacyNetworkInfoProvider reads the active NetworkInfo type. Each check builds a new provider,
 * so every answer reflects the state set just before it.
 */
package com.ixdatra

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.ixdatra.net.NetworkProviderFactory
import com.ixdatra.net.NetworkType
import com.ixdatra.net.impl.LegacyNetworkInfoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class NetworkProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Replaces the active network's capabilities with a fresh set holding exactly the given
     * transports.
     */
    private fun connect(vararg transports: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun capabilitiesProviderReportsTheTransportInItsOrder() {
        // With wifi and cellular together, the provider answers CELLULAR, so cellular is checked
        // before wifi.
        connect(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(NetworkType.CELLULAR, NetworkProviderFactory.create(app).getNetworkType())
        assertEquals(false, NetworkProviderFactory.create(app).isVpn())
        // Wifi aware counts as WIFI, and a VPN transport sets isVpn to true without changing the
        // type.
        connect(NetworkCapabilities.TRANSPORT_WIFI_AWARE, NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(NetworkType.WIFI, NetworkProviderFactory.create(app).getNetworkType())
        assertEquals(true, NetworkProviderFactory.create(app).isVpn())
        // With ethernet and bluetooth together, bluetooth wins.
        connect(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH)
        assertEquals(NetworkType.BLUETOOTH, NetworkProviderFactory.create(app).getNetworkType())

        // With no active network info, both answers are null rather than a default.
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
        assertNull(NetworkProviderFactory.create(app).getNetworkType())
        assertNull(NetworkProviderFactory.create(app).isVpn())
    }

    @Test
    fun legacyProviderReadsTheNetworkInfoType() {
        // Builds a connected NetworkInfo with the given type and subtype 0.
        fun info(type: Int) = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        // MOBILE_HIPRI maps to CELLULAR. A VPN type gives no network type, but it is the only type
        // for which isVpn is true.
        for ((type, expected) in listOf(
            ConnectivityManager.TYPE_MOBILE_HIPRI to NetworkType.CELLULAR, ConnectivityManager.TYPE_WIFI to NetworkType.WIFI,
            ConnectivityManager.TYPE_ETHERNET to NetworkType.ETHERNET, ConnectivityManager.TYPE_VPN to null,
        )) {
            shadowOf(manager).setActiveNetworkInfo(info(type))
            assertEquals(expected, LegacyNetworkInfoProvider(app).getNetworkType())
            assertEquals(type == ConnectivityManager.TYPE_VPN, LegacyNetworkInfoProvider(app).isVpn())
        }
        // With no active network info, isVpn is null.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertNull(LegacyNetworkInfoProvider(app).isVpn())
    }
}
