/*
 * onClick opens the offer's targetUrl with ACTION_VIEW, then has MenuActivity close the offer
 * dialog.
 */
package com.drasario.kotlin.flow.menu

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.drasario.AdvertisingApplication

/**
 * A tap on the full-screen offer, once the countdown lets it through, opens its target if it has
 * one and closes the offer.
 */
class FfaClickListener(
    private val dialog: Dialog,
    private val ffa: AdvertisingApplication.Ffa,
    private val activity: MenuActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A blank URL skips the start but still closes the offer, so a tap never leaves it open.
        if (ffa.targetUrl.isNotBlank()) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ffa.targetUrl)))
        }
        activity.hideFfaDialog()
    }
}
