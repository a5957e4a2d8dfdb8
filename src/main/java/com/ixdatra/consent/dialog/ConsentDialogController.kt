/*
 * Loads ConsentSettings off the main thread and shows a fresh ConsentDialog for them, passing on
 * the stored callback and deny flag. isBusy blocks a new show while a load job is active or the
 * current dialog is showing. Any exception thrown while loading, checking or showing reaches the
 * exception handler, which calls the callback with null.
 */
package com.ixdatra.consent.dialog

import android.content.Context
import com.ixdatra.consent.SettingsLoader
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSettings
import com.ixdatra.extensions.requireNoneEmpty
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsentDialogController(private val context: Context) {

    private val scope by lazy { MainScope() }
    private var dialog: ConsentDialog? = null
    private var consentCallback: ((ConsentData?) -> Unit)? = null
    private var denyAllowed = true

    private var job: Job? = null

    private val isBusy: Boolean get() = job?.isActive == true || isDialogShowing

    private val isDialogShowing get() = dialog?.isShowing() == true

    private fun notifyDismissed() {
        consentCallback?.invoke(null)
    }

    fun show() {
        if (isBusy) return
        job = scope.launch(CoroutineExceptionHandler { _, _ -> notifyDismissed() }) { loadSettings() }
    }

    fun setConsentCallback(callback: ((ConsentData?) -> Unit)?) {
        consentCallback = callback
    }

    fun setDenyAllowed(allow: Boolean) {
        denyAllowed = allow
    }

    private suspend fun loadSettings() {
        val settings = withContext(Dispatchers.IO) { SettingsLoader.load(context) }
        requireNoneEmpty(settings.allowText, settings.denyText, settings.message)
        showDialog(settings)
    }

    private fun showDialog(settings: ConsentSettings) {
        // Any earlier dialog is closed first, so only the newest one stays referenced.
        dialog?.dismiss()
        val newDialog = ConsentDialog(context, settings)
        // The callback and deny flag are copied into the dialog when it is created, so later
        // setter calls on this controller do not reach a dialog that is already built.
        newDialog.setConsentCallback(consentCallback)
        newDialog.setDenyAllowed(denyAllowed)
        newDialog.show()
        dialog = newDialog
    }
}
