/*
 * Helpers for Robolectric tests of the older screens. reset gives each test empty preferences, no
 * subscription or free trial, and a fresh local BackendServer that the caller must close. The
 * looper helpers run main-thread work while answers arrive from other threads, and the view
 * helpers collect the texts of a view tree or of the latest dialog.
 */
package com.drasario.kotlin

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasario.AppSettingsApplication
import com.drasario.kotlin.backend.BackendServer
import com.drasario.kotlin.billing.Billing
import com.drasario.kotlin.data.BackendClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared set-up of the older screens' tests: clean storage, unpaid billing, a loopback backend. */
object ScreensTestSupport {

    fun reset(): BackendServer {
        AppSettingsApplication.wapxSharedPreferences().edit().clear().commit()
        Billing.setActiveSubscription(null)
        Billing.freeTrialAvailable = false
        val backend = BackendServer()
        // Pointing BackendClient at the new server sends every request of the test to it, where
        // the test can inspect what was received.
        BackendClient.baseUrl = backend.url
        return backend
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T {
        val field = owner.javaClass.getDeclaredField(name)
        field.isAccessible = true
        return field.get(owner) as T
    }

    fun storeInt(key: String, value: Int) {
        AppSettingsApplication.wapxSharedPreferences().edit().putInt(key, value).commit()
    }

    /** Runs the main looper until condition holds (answers come from other threads). */
    fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Idles before each check, so a condition met by already-queued work returns at once;
        // check throws IllegalStateException once the timeout has passed.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for a while, for answers that change nothing visible. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Depth-first in child order; Buttons and EditTexts count as TextViews, and views of any other
     * kind add nothing.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the last dialog shown, or empty when none is showing. */
    fun dialogTexts(): List<String> {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        return if (dialog.isShowing) texts(dialog.window!!.decorView) else emptyList()
    }
}
