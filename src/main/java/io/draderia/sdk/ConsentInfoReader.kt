/*
 * Reads both consent strings from ConsentPreferences into a ConsentInfo, turning empty or
 * whitespace-only values into null so absent and blank look alike.
 */
package io.draderia.sdk

import android.content.Context

internal object ConsentInfoReader {
    fun readConsentInfo(context: Context): ConsentInfo {
        val tcString = ConsentPreferences.tcString(context)
        val uspString = ConsentPreferences.uspString(context)

        return ConsentInfo(
            tcString = tcString?.takeIf { it.isNotBlank() },
            uspString = uspString?.takeIf { it.isNotBlank() },
        )
    }
}
