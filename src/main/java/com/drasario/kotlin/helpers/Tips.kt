/*
 * Builds a tip dialog and counts each build in PrimitiveDataStorage under the tip's key.
 */
package com.drasario.kotlin.helpers

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.helpers.PrimitiveDataStorage

/**
 * Tip dialogs: a tip with a limit shows that many times, then no more (null).
 */
object Tips {

    fun buildTipDialog(activity: FragmentActivity, key: String, message: String, title: String?, maxTimes: Int?): MaterialDialog? {
        // maxOf lifts a negative stored count to 0. The count rises when the dialog is built,
        // whether it is shown or not: with maxTimes 2 the first two calls give dialogs and later
        // calls give null.
        val shown = maxOf(0, PrimitiveDataStorage.getInt(key))
        // A null maxTimes means no limit, but the count still rises.
        if (maxTimes != null && shown >= maxTimes) {
            return null
        }
        PrimitiveDataStorage.putInt(key, shown + 1)
        val dialog = MaterialDialog(activity)
        title?.let { dialog.title(text = it) }
        dialog.message(text = message)
        return dialog
    }
}
