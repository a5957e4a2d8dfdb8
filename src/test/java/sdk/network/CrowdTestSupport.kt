package sdk.network

import org.robolectric.RuntimeEnvironment
import android.content.Context
import sdk.data.enums.Trusted
import sdk.data.model.time.TrueTime

/** Shared set-up of the crowd SDK tests: a fresh database per test, times after 2026-01-01. */
object CrowdTestSupport {
    const val NOW = 1_780_000_000_000L // 2026-05-28

    fun trueTime(t: Long = NOW) = TrueTime(t, Trusted.TRUSTED, 120)

    /** The app context with the process-wide database handle dropped, so each test starts empty. */
    fun freshContext(): Context {
        CrowdDatabaseHelper::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return RuntimeEnvironment.getApplication()
    }
}
