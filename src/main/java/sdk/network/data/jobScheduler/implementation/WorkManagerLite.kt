/*
 * Runs periodic jobs on coroutines in the process, keyed by unique name. Each job loops: it waits
 * one interval, builds a new worker by reflection and calls doWork. A failing run is logged, and
 * the loop goes on. Jobs end with the process or with stopAll.
 */
package sdk.network.data.jobScheduler.implementation

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sdk.network.data.jobScheduler.CollectorWorker

/**
 * A periodic job: the worker class, its interval, and the longest a run may slip (a scheduler
 * that batches work may use it; the in-process timer runs on the interval).
 */
class PeriodicWorkRequest(
    val workerClass: Class<out CollectorWorker>,
    val repeatIntervalMs: Long,
    val maxDelayMs: Long,
    val uniqueName: String
)

/** Runs periodic work on an in-process timer, one job per unique name, while the process lives. */
object WorkManagerLite {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most one job per unique name.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /** A request whose name is already scheduled keeps the running timer. */
    fun enqueue(request: PeriodicWorkRequest, context: Context) {
        val appContext = context.applicationContext ?: context
        // compute is atomic per key, so two concurrent enqueues with one name launch a single job;
        // a finished or cancelled job is replaced.
        jobs.compute(request.uniqueName) { _, running ->
            running?.takeIf { it.isActive } ?: scope.launch {
                while (isActive) {
                    // The delay comes first, so the first run happens one full interval after
                    // enqueue.
                    delay(request.repeatIntervalMs)
                    try {
                        // The worker class needs a no-argument constructor; if that is missing,
                        // every tick logs the error.
                        request.workerClass.getDeclaredConstructor().newInstance().doWork(appContext)
                    } catch (e: Exception) {
                        Log.e("WorkManagerLite", "${request.uniqueName} failed", e)
                    }
                }
            }
        }
    }

    fun isScheduled(uniqueName: String): Boolean = jobs[uniqueName]?.isActive == true

    fun stopAll(context: Context) {
        // After the map is cleared, a later enqueue launches fresh jobs.
        jobs.values.forEach { it.cancel() }
        jobs.clear()
    }
}
