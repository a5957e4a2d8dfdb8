/*
 * Takes TranslationHelper's guess for a profile tagline and shows or hides the translate link; the
 * link's listener gets the detected language and the user's language.
 */
package com.drasario.kotlin.flow.profile

import android.view.View
import android.widget.TextView
import com.drasario.AccountApplication
import com.drasario.wapa.R

/**
 * Told the tagline's language: a tagline in another language than the user's gets the translate
 * offer.
 */
class CheckLanguageTranslateCallback(private val fragment: ProfileFragment, private val profile: ProfileModel) {

    fun onLanguageDetected(language: String?) {
        // The guess may arrive after the fragment has lost its view; then nothing is done.
        val view = fragment.view ?: return
        val userLanguage = AccountApplication.getLanguage()
        val translate = view.findViewById<TextView>(R.id.tvTranslateTagline)
        // A null guess, which means no language stood out, hides the link just like a tagline in
        // the user's own language.
        if (language != null && language != userLanguage) {
            translate.visibility = View.VISIBLE
            translate.setOnClickListener(CheckLanguageTranslateListener(fragment, profile, language, userLanguage))
        } else {
            translate.visibility = View.GONE
        }
    }
}
