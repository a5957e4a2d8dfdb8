/*
 * Guesses a text's language by counting how many of its words are in small lists of common words
 * for six languages, then hands the guess to the profile's translate check.
 */
package com.drasario.kotlin.helpers

import com.drasario.kotlin.flow.profile.CheckLanguageTranslateCallback
import java.util.Locale

/**
 * Tells a short text's language from its common words; null when no language stands out.
 */
object TranslationHelper {
    private val commonWords = mapOf(
        "en" to setOf("the", "and", "i", "you", "to", "is", "a", "of", "in", "my", "for", "with", "love", "like", "looking"),
        "es" to setOf("el", "la", "y", "de", "que", "en", "un", "una", "los", "me", "soy", "busco", "con", "para", "gusta"),
        "fr" to setOf("le", "la", "et", "les", "des", "un", "une", "je", "suis", "est", "pour", "avec", "aime", "cherche"),
        "de" to setOf("der", "die", "das", "und", "ich", "bin", "ist", "ein", "eine", "mit", "für", "suche", "nicht"),
        "it" to setOf("il", "lo", "e", "di", "che", "sono", "un", "una", "per", "con", "cerco", "mi", "piace"),
        "pt" to setOf("o", "os", "e", "de", "que", "um", "uma", "sou", "para", "com", "procuro", "gosto", "não")
    )

    fun detect(text: String): String? {
        // Lower-cased with Locale.ROOT and split on every run of non-letters, so digits and
        // punctuation separate words and an empty text yields no words.
        val words = text.lowercase(Locale.ROOT).split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        // Each word scores once for every list that holds it, so a word shared by several lists
        // counts for all of them.
        val scores = commonWords.mapValues { (_, common) -> words.count { it in common } }
        // Returns null only for an empty map, which the fixed lists rule out.
        val best = scores.maxByOrNull { it.value } ?: return null
        // The top score must be above zero and unique. "yo soy de la casa" scores es 3, fr 1 and
        // pt 1, which gives "es". A tie or no hit at all gives null.
        return if (best.value > 0 && scores.count { it.value == best.value } == 1) best.key else null
    }

    /**
     * Synchronous: the callback runs before detectLanguage returns.
     */
    fun detectLanguage(text: String, callback: CheckLanguageTranslateCallback) {
        callback.onLanguageDetected(detect(text))
    }
}
