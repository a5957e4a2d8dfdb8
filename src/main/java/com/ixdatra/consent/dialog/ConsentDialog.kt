/*
 * Shows a non-cancelable consent prompt built from ConsentSettings and turns an allow or deny tap
 * into a ConsentData with the CMP source. show inflates the binding, wires the buttons and
 * message, then keeps the shown AlertDialog so isShowing and dismiss can act on it. A tap stores
 * the choice through ConsentManager, dismisses the dialog and hands the same ConsentData to the
 * callback. setDenyAllowed only takes effect if called before show, because bindViews reads the
 * flag once.
 */
package com.ixdatra.consent.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import com.ixdatra.consent.ConsentManager
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.consent.models.ConsentSettings
import com.ixdatra.consent.models.ConsentSource
import com.ixdatra.core.databinding.ConsentDialogBinding
import com.ixdatra.internal.extensions.dismissSafely
import com.ixdatra.internal.extensions.showSafely
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Dialog that asks the user for consent and stores the choice through [ConsentManager].
 */
class ConsentDialog(context: Context, private val settings: ConsentSettings) : ContextWrapper(context) {

    private val scope by lazy { MainScope() }
    private var dialog: AlertDialog? = null
    private val inflater by lazy { LayoutInflater.from(this) }
    private var consentCallback: ((ConsentData) -> Unit)? = null
    private var denyAllowed = true

    fun setDenyAllowed(allow: Boolean) {
        denyAllowed = allow
    }

    /**
     * Returns true if the dialog is showing.
     */
    fun isShowing(): Boolean = dialog?.isShowing == true

    /**
     * Shows a dialog if its not showing already.
     */
    fun show(): Boolean = runCatching {
        // A second show while one is visible throws here, so runCatching returns false instead of
        // stacking dialogs.
        require(!isShowing())
        val binding = ConsentDialogBinding.inflate(inflater).bindViews()
        val builder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(binding.root)
        // A dialog that could not be shown fails the result, as nothing would call back.
        dialog = checkNotNull(builder.showSafely())
    }.isSuccess

    fun setConsentCallback(callback: ((ConsentData?) -> Unit)?) {
        consentCallback = callback
    }

    /**
     * Dismisses an already showing.
     */
    fun dismiss(): Boolean = runCatching {
        dialog?.dismissSafely()
        dialog = null
    }.isSuccess

    private fun ConsentDialogBinding.bindViews(): ConsentDialogBinding {
        allowButton.setOnClickListener(::onAllowClick)
        allowButton.text = settings.allowText

        denyButton.setOnClickListener(::onDenyClick)
        // Deny is hidden only when settings do not require consent and denying is disallowed; for
        // example, required=true keeps it visible even after setDenyAllowed(false).
        denyButton.visibility = if (!settings.required && !denyAllowed) View.GONE else View.VISIBLE
        denyButton.text = settings.denyText

        message.movementMethod = LinkMovementMethod()
        // Flag 0 is the legacy HTML mode, and with LinkMovementMethod set above, links in the
        // message respond to taps.
        message.text = Html.fromHtml(settings.message, 0)
        return this
    }

    private fun reportConsent(allow: Boolean) {
        val consent = ConsentData(allowLocation = allow, consentSource = ConsentSource.CMP)
        // Storing runs as a launched coroutine, so dismiss and the callback below run without
        // waiting for ConsentManager.set to finish.
        scope.launch { ConsentManager.set(baseContext, consent, true) }
        dismiss()
        consentCallback?.invoke(consent)
    }

    private fun onAllowClick(v : View) {
        reportConsent(true)
    }

    private fun onDenyClick(v : View) {
        reportConsent(false)
    }
}
