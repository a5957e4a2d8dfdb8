/*
 * Drives the consent dialog of ConsentDialogController through real button clicks and checks what
 * each choice does: the callback, the consent ConsentManager stores, and which partners start or
 * stop. The dialog appears asynchronously, so choose waits for it before clicking.
 */
package com.ixdatra

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.drasario.AdvertisingApplication
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.dialog.ConsentDialogController
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSource
import com.ixdatra.core.R
import com.ixdatra.partners.PartnerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class ConsentDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Shows the dialog, waits until Robolectric's latest alert dialog is showing, clicks the
     * button with the given id and returns that dialog for further checks.
     */
    private fun choose(controller: ConsentDialogController, buttonId: Int): AlertDialog {
        controller.show()
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.requireViewById<Button>(buttonId).performClick()
        return dialog
    }

    /**
     * Uses one controller twice. Allow stores granted consent with source CMP and starts the
     * recording partner; deny then stores refused consent and stops it. Each choice reaches the
     * callback in order.
     */
    @Test
    fun allowAndDenyAreStoredAndHandedToThePartners() {
        AdvertisingApplication.onCreate()
        awaitUntil { Ixdatra.isStarted }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val choices = mutableListOf<ConsentData?>()
        val controller = ConsentDialogController(activity).apply { setConsentCallback { choices += it } }

        val dialog = choose(controller, R.id.allow_button)
        // A click dismisses the dialog.
        assertFalse(dialog.isShowing)
        assertEquals(listOf(true), choices.map { it!!.isGranted })
        awaitUntil { recording().isStarted }
        assertEquals(ConsentSource.CMP, ConsentManager.get(app)!!.source)
        assertTrue(ConsentManager.canCollectPersonalData(app))

        val second = choose(controller, R.id.deny_button)
        // The deny path's dialog message mentions location.
        assertTrue(second.requireViewById<TextView>(R.id.message).text.contains("location"))
        awaitUntil { recording().isStopped }
        assertEquals(listOf(true, false), choices.map { it!!.isGranted })
        assertFalse(ConsentManager.get(app)!!.isGranted)
        // The partner saw exactly one start and one stop after its initialize.
        assertEquals(listOf("initialize", "start", "stop"), recording().calls)
        // the partner that failed its init is never started
        assertFalse(PartnerRegistry.findAdapter("refusing")!!.calls().contains("start"))
    }

    /**
     * With deny disallowed, the deny button is GONE and the allow button reads Allow. No button is
     * clicked, so no consent gets stored.
     */
    @Test
    fun denyIsHiddenOnlyForOptionalConsentWhenDisallowed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = ConsentDialogController(activity).apply { setDenyAllowed(false) }
        controller.show()
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(View.GONE, dialog.requireViewById<Button>(R.id.deny_button).visibility)
        assertEquals("Allow", dialog.requireViewById<Button>(R.id.allow_button).text)

        // a second show while one is showing is ignored
        controller.show()
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is still the first one, so the second show built none.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertNull(ConsentManager.get(app))
    }
}

/**
 * Casts to RecordingAdapter, which both test partners are; any other adapter makes this throw.
 */
private fun com.ixdatra.partners.PartnerAdapter.calls() = (this as RecordingAdapter).calls
