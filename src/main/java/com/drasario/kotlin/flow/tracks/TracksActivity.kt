/*
 * The screen of tracks received; its creation goes straight to AppCompatActivity's onCreate with
 * the saved state.
 */
package com.drasario.kotlin.flow.tracks

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The list of tracks received. Only its start is here.
 */
class TracksActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
