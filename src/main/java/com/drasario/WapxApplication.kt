/*
 * An Application subclass that stores its application context on start, so code elsewhere reaches
 * a Context through the companion.
 */
package com.drasario

import android.app.Application
import android.content.Context

open class WapxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext as WapxApplication
        com.ixdatra.internal.initialize(this)
    }

    companion object {
        /**
         * This is lateinit, so reading it before onCreate throws.
         */
        private lateinit var context: WapxApplication

        fun application(): WapxApplication {
            return context
        }
        fun context(): Context {
            return context
        }
    }

}
