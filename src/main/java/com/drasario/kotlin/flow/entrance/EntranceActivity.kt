/*
 * onCreate passes straight to AppCompatActivity and sets no layout.
 */
package com.drasario.kotlin.flow.entrance

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The signed-out entry screen. Only its start is here.
 */
class EntranceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
