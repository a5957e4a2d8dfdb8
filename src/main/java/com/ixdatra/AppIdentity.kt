/*
 * Looks up the install id in the com.ixdatra preferences file, which ConsentManager also uses
 * under its own key. On the first call a random UUID is created and stored, and later instances
 * return that same string.
 */
package com.ixdatra

import android.content.Context
import com.ixdatra.internal.extensions.getStringOrPut
import com.ixdatra.utils.IdGenerator

/**
 * The install id of the app (made once and kept) and the core's version.
 */
class AppIdentity private constructor(private val id: String) {

    fun id(): String = id

    fun version(): String = Ixdatra.versionName

    companion object {
        private const val PREFERENCES = "com.ixdatra"
        private const val KEY_INSTALL_ID = "installId"

        fun from(context: Context): AppIdentity = AppIdentity(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getStringOrPut(KEY_INSTALL_ID) { IdGenerator.randomUuid() }
        )
    }
}
