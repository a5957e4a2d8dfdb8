/*
 * Reads a bundle entry as a String, giving null when the key is missing, the value is not a
 * String, or the read throws.
 */
package com.ixdatra.internal.extensions

import android.os.Build
import android.os.Bundle
import java.io.Serializable

internal fun Bundle.getStringSafely(key: String): String? {
    return runCatching {
        // From API 33 the typed getSerializable is used in place of the deprecated untyped get;
        // older versions fall back to get.
        val serializable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getSerializable(key, Serializable::class.java)
        } else {
            this.get(key)
        }

        serializable as? String
    }.getOrNull()
}
