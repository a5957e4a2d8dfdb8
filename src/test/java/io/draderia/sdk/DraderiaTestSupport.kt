/*
 * Gives the SDK tests one set of local API, GeoIP, speed-test and SNTP servers per JVM, each
 * created lazily on first use. setUp points DraderiaSettings at these servers, resets the API and
 * GeoIP state, grants permissions, installs a synchronous WorkManager and drops the SDK's
 * process-wide database and config. The helpers below then read the record store and the uploads
 * the API server received. Tests call setUp first, because the DAO helpers open the database that
 * setUp has just dropped.
 */
package io.draderia.sdk

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import io.draderia.server.DraderiaApiServer
import io.draderia.server.GeoIpServer
import sdk.servers.SntpServer
import sdk.servers.SpeedTestNode
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The loopback replacements (one set per JVM) and a clean SDK state for each test. */
object DraderiaTestSupport {
    /**
     * Each server starts on first access and is shared by every test in the JVM.
     */
    val api by lazy { DraderiaApiServer() }
    val geoip by lazy { GeoIpServer() }
    val node by lazy { SpeedTestNode() }
    private val sntp by lazy { SntpServer() }

    const val PRESENCE_CONFIG = """{"ttl": 120, "presence": {"enabled": true, "interval": 30},
        "privacy": {"ipv4MaskBits": 24}, "pruneAfter": 2}"""

    /**
     * Presence is always on and the speed test follows enabled; reading node.baseUrl starts the
     * speed-test server if it is not running.
     */
    fun speedtestConfig(enabled: Boolean) = """{"presence": {"enabled": true},
        "speedtest": {"enabled": $enabled, "downloadUrl": "${node.baseUrl}/down",
        "uploadUrl": "${node.baseUrl}/up", "timeoutMillis": 300, "warmupMillis": 100,
        "chunkSize": 262144, "mobileMonthlyQuota": 30, "wifiMonthlyQuota": 30, "tuning": {"initialThreads": 2}}}"""

    /**
     * Points the SDK at the replacements, serves [config] from GeoIP (and holds it already when
     * [preload]) and starts from an empty store.
     */
    fun setUp(config: String? = PRESENCE_CONFIG, preload: Boolean = true): Context {
        DraderiaSettings.apiBaseUrl = api.baseUrl()
        DraderiaSettings.geoipUrl = geoip.url()
        DraderiaSettings.serverPublicKey = api.publicKey()
        // Time requests go to the local SNTP server, so trusted time is available without an
        // outside network.
        DraderiaSettings.sntpServers = listOf("127.0.0.1:${sntp.port}")
        api.clear()
        geoip.clear()
        geoip.setConfig(config)
        geoip.addNetwork("127.0.0.0/8", 64500, "Loopback Net",
            mapOf("city" to "Berlin", "country" to "DE", "latitude" to 52.52, "longitude" to 13.4))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // SynchronousExecutor makes enqueue and cancel visible in getWorkInfos at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The database and the config are process-wide; each test starts with fresh ones.
        DatabaseProvider.peekDatabase()?.close()
        clear(DatabaseProvider, "database")
        clear(ConfigRegistry, "snapshot", "preferences")
        // Stopping first cancels whatever an earlier test started, before the context is set
        // again.
        Draderia.stop()
        Draderia.setContext(app)
        // With preload the config is parsed and applied now, so a start need not fetch it; a null
        // config is never applied.
        if (preload) config?.let { ConfigRegistry.update(GsonProvider.gson.fromJson(it, Config::class.java)) }
        return app
    }

    /**
     * Sets the named private fields to null by reflection; a renamed field throws
     * NoSuchFieldException.
     */
    private fun clear(holder: Any, vararg fields: String) = fields.forEach {
        holder.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(holder, null)
    }

    /** The telephony shadow, with the operator names and countries a device reports ("" when unknown). */
    fun telephony(context: Context) =
        shadowOf(context.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkCountryIso("")
            setNetworkOperatorName("")
            setSimCountryIso("")
            setSimOperatorName("")
        }

    /**
     * Opens the database on demand, which after setUp is a fresh one.
     */
    fun dao(context: Context = RuntimeEnvironment.getApplication()) =
        DatabaseProvider.getDatabase(context).entryDao()

    fun stored(): List<DataEntryEntity> = runBlocking { dao().loadEntriesAfter(0, -1) }

    /** The records of every upload the API replacement got, in order. */
    fun uploaded() = api.requests().map { JsonParser.parseString(it.body).asJsonObject.getAsJsonArray("records") }
}
