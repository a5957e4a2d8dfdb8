/*
 * Decides per tap from inPrison alone: true shows the menu_account_restricted dialog, false starts
 * AccountActivity from the menu activity.
 */
package com.drasario.kotlin.flow.menu

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.kotlin.flow.account.AccountActivity
import com.drasario.wapa.R
import com.mikepenz.materialdrawer.model.ProfileDrawerItem

/**
 * A tap on the header's photo area opens the own account; a restricted account is told why it
 * cannot.
 */
class BigMamaClickListener(
    private val profile: ProfileDrawerItem,
    private val activity: MenuActivity,
    private val userName: String,
    private val pictureId: String,
    private val inPrison: Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // inPrison is fixed when the listener is built, so a change in account state needs a new
        // listener to take effect.
        if (inPrison) {
            MaterialDialog(activity).show {
                message(R.string.menu_account_restricted)
                positiveButton(R.string.general_ok_caps)
            }
        } else {
            activity.startActivity(Intent(activity, AccountActivity::class.java))
        }
    }
}
