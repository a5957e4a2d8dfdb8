/*
 * The app's settings screen; its creation goes straight to AppCompatActivity's onCreate with the
 * saved state.
 */
package com.drasario.kotlin.flow.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's settings. Only its start is here.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
