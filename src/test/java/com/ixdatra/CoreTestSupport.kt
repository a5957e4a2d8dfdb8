/*
 * Shared setup for the com.ixdatra tests. CoreTestApp clears the core's static state and rewrites
 * the manifest's adapter list before WapxApplication starts. RecordingAdapter and RefusingAdapter
 * are the only two partners those tests see, and awaitUntil pumps the main looper while work on
 * other threads finishes. Robolectric builds a new application for each test, so this reset runs
 * before every test.
 */
package com.ixdatra

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.drasario.WapxApplication
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.consent.ConsentManager
import com.ixdatra.lifecycle.ActivityLifecycle
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.models.Extras
import com.ixdatra.partners.ConsentPartnerAdapter
import com.ixdatra.partners.PartnerRegistry
import com.ixdatra.partners.extensions.test
import com.ixdatra.partners.models.AdapterConsent
import com.ixdatra.ping.PingManager
import com.ixdatra.ping.PingWorker
import com.ixdatra.products.ProductRegistry
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as launched, after the process-wide state of the core is cleared (Robolectric keeps
 * objects from test to test) and the test adapters are listed in the manifest's meta-data.
 */
open class CoreTestApp : WapxApplication() {
    /** The partners the manifest lists have their own tests; these tests see only the two below. */
    protected open val manifestAdapters = false

    /**
     * Order matters: state is reset and meta-data edited before super.onCreate, which performs the
     * launch the tests then inspect.
     */
    override fun onCreate() {
        resetCore()
        // The mutable package info behind Robolectric's package manager, so edits to this
        // meta-data bundle are what the app reads at launch.
        val metaData = shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!.metaData
        // Unless a subclass turns manifestAdapters on, every entry whose value is ixdatra-adapter
        // is removed, which leaves the two test partners as the only adapters.
        if (!manifestAdapters) metaData.keySet().filter { metaData.getString(it) == "ixdatra-adapter" }.forEach(metaData::remove)
        // Each adapter is listed with its class name as the key and ixdatra-adapter as the value.
        metaData.putString(RecordingAdapter::class.java.name, "ixdatra-adapter")
        metaData.putString(RefusingAdapter::class.java.name, "ixdatra-adapter")
        // Robolectric creates no manifest provider; on a device this one runs before onCreate.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // Runs only after the lifecycle provider above is set up.
        super.onCreate()
    }

    /**
     * For each listed object, visits every static field and empties it by type. AtomicFlag values
     * are reset, Jobs cancelled, and mutable collections cleared in place. Read-only lists are
     * replaced by an empty list, and fields of any other type are left alone. MutableCollection is
     * matched before List because a mutable list is also a List and should be cleared in place
     * rather than swapped. CoreInitializer is looked up by its name.
     */
    private fun resetCore() {
        val owners = listOf(
            Class.forName("com.ixdatra.internal.CoreInitializer"), Ixdatra::class.java, ActivityLifecycle::class.java,
            ProcessLifecycle::class.java, ProductRegistry::class.java, PartnerRegistry::class.java,
            PingManager::class.java, PingWorker::class.java, ConsentManager::class.java,
        )
        for (owner in owners) for (field in owner.declaredFields) {
            if (!java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            when (val value = field.get(null)) {
                is AtomicFlag -> value.reset()
                is Job -> value.cancel()
                is MutableCollection<*> -> value.clear()
                is List<*> -> field.set(null, emptyList<Any>())
            }
        }
        // ProcessLifecycleOwner counts started activities of earlier tests' apps too.
        val owner = ProcessLifecycleOwner.get()
        // These private fields of the process-wide ProcessLifecycleOwner are set as if no activity
        // were started, and its lifecycle goes back to CREATED. The next started activity can then
        // move the process to the foreground again.
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
    }
}

/** A partner that records the hooks run on it. */
open class RecordingAdapter(id: String = "recording") : ConsentPartnerAdapter(id = id, name = id.replaceFirstChar { it.uppercase() }, version = "1.0") {
    // The default AdapterConsent follows the consent's granted flag, as PartnerRulesTest shows.
    override val consentConfig = AdapterConsent()
    // Hooks run on other threads while tests read this list, so a copy-on-write list is used.
    val calls = CopyOnWriteArrayList<String>()

    override suspend fun onInitialize(context: android.content.Context, extras: Extras) { calls += "initialize" }
    override suspend fun onStart(context: android.content.Context) { calls += "start" }
    override suspend fun onStop(context: android.content.Context) { calls += "stop" }
    override suspend fun onClearUserData(context: android.content.Context) { calls += "clear" }
}

/** A partner whose SDK answers false at initialization. */
class RefusingAdapter : RecordingAdapter("refusing") {
    /**
     * Records initialize like its parent, then passes false to test, which the core treats as a
     * failed init: the partner is never started and ends stopped.
     */
    override suspend fun onInitialize(context: android.content.Context, extras: Extras) {
        super.onInitialize(context, extras)
        test(false)
    }
}

/** Runs the main looper until [condition] holds (work also runs on other threads). */
fun awaitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Fails when no adapter with id recording is registered.
 */
fun recording() = PartnerRegistry.findAdapter("recording") as RecordingAdapter
