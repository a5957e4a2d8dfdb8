/*
 * onCreate passes straight to AppCompatActivity without setting a layout or reading the intent.
 */
package com.drasario.kotlin.flow.adpermissions

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The screen after log-in that asks about ad permissions. Only its start is here.
 */
class AdPermissionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
