/*
 * Keeps a button's original text in a view tag while the button shows the wait text, and restores
 * that text on hide.
 */
package com.drasario.kotlin.helpers

import android.widget.Button
import com.drasario.wapa.R

/**
 * A button in progress is disabled and says so; hide gives it back its text.
 */
object ButtonProgress {

    fun show(button: Button) {
        // The text is saved only once, so a second show does not store the wait text as the
        // original.
        if (button.getTag(R.id.button_progress_text) == null) {
            button.setTag(R.id.button_progress_text, button.text)
        }
        button.isEnabled = false
        button.setText(R.string.general_please_wait)
    }

    fun hide(button: Button) {
        (button.getTag(R.id.button_progress_text) as CharSequence?)?.let { button.text = it }
        // Clearing the tag lets the next show save the text anew; a hide without a show only
        // enables the button.
        button.setTag(R.id.button_progress_text, null)
        button.isEnabled = true
    }
}
