/*
 * Finds partner adapter classes listed in the app's manifest meta-data, creates one instance of
 * each per process, and passes lifecycle calls on to them. discoverAdapters must run first,
 * because adapters stays empty until it does. initializeAdapters then starts the adapters named in
 * a config snapshot, waits for all of their jobs, and stops any adapter still not initialized. The
 * filtered lists are rebuilt from adapters on every read.
 */
package com.ixdatra.partners

import android.content.Context
import android.content.pm.PackageManager
import com.ixdatra.IxdatraLog
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.config.models.ConfigSnapshot
import com.ixdatra.extensions.getCompatApplicationInfo
import com.ixdatra.internal.extensions.getStringSafely
import kotlinx.coroutines.joinAll

object PartnerRegistry {

    /**
     * Only the first discoverAdapters call scans for adapters. Later calls return at once, even if
     * the first call found nothing.
     */
    private val initOnce = AtomicFlag()

    var adapters: List<PartnerAdapter> = emptyList()
        private set

    /** Returns all adapters that have been initialized */
    val initializedAdapters: List<PartnerAdapter>
        get() = adapters.filter { it.isInitialized }

    /** Returns all adapters that have not been initialized */
    val uninitializedAdapters: List<PartnerAdapter>
        get() = adapters.filter { !it.isInitialized }

    /** Returns all adapters that are ready */
    val readyAdapters: List<PartnerAdapter>
        get() = adapters.filter { it.isReady }

    fun findAdapter(id: String) = adapters.firstOrNull { id == it.id }

    /**
     * Searches for, and loads all registered adapters in this process
     */
    fun discoverAdapters(context: Context) {
        if (!initOnce.set()) return
        // distinct drops duplicate class names, and any name that fails to load as a class is
        // skipped without logging.
        val classes = readAdapterClassNames(context).distinct()
            .mapNotNull { name -> runCatching { Class.forName(name) }.getOrNull() }
        adapters = classes.mapNotNull { clazz ->
            runCatching { instantiateAdapter(clazz) }.getOrNull()
        }
    }

    /**
     * A class with no no-arg constructor, or one that is not a PartnerAdapter, is logged and
     * yields null, so it is left out of adapters.
     */
    private fun instantiateAdapter(clazz: Class<*>): PartnerAdapter? = runCatching {
        clazz.getDeclaredConstructor().newInstance() as PartnerAdapter
    }.onFailure {
        IxdatraLog.e("Failed to instantiate adapter", it)
    }.onSuccess {
        IxdatraLog.v("${it.name} adapter found (version ${it.version})")
    }.getOrNull()

    private fun readAdapterClassNames(context: Context): List<String> {
        return runCatching {
            val appInfo = context.packageManager.getCompatApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // A missing meta-data bundle gives an empty list, and so does any exception thrown
            // during the lookup, through getOrNull().orEmpty().
            val meta = appInfo.metaData ?: return@runCatching emptyList()
            val keys = meta.keySet()
            // Each meta-data key whose value is "ixdatra-adapter" is taken as an adapter class
            // name.
            keys.filter { key -> meta.getStringSafely(key) == "ixdatra-adapter" }
        }.getOrNull().orEmpty()
    }

    // --- Lifecycle (Delegation) ---


    suspend fun initializeAdapters(context: Context, config: ConfigSnapshot) {
        // A reference whose id matches no adapter, or whose initialize call throws, is dropped
        // before joinAll.
        config.adapterDefinitions()
            .mapNotNull { reference ->
                runCatching {
                    findAdapter(reference.id())?.initialize(context, reference.parameters())
                }.getOrNull()
            }.joinAll()
        // This runs only after every initialize job has finished, so it stops only the adapters
        // that still report not initialized.
        uninitializedAdapters.forEach { it.stop(context) }
    }

    fun warmUpAdapters(context: Context) = adapters.forEach { it.warmUp(context) }

    suspend fun clearAllUserData(context: Context) {
        // clearUserData is started on every adapter first, and then all of the jobs are awaited
        // together.
        adapters.map { it.clearUserData(context) }.joinAll()
    }

    fun disableAdapter(context: Context, id: String, value: Boolean) {
        findAdapter(id)?.disable(context, value)
    }
}
