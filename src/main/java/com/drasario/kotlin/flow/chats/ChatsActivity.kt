/*
 * onCreate only calls through to AppCompatActivity, setting no layout.
 */
package com.drasario.kotlin.flow.chats

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The inbox. Only its start is here.
 */
class ChatsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
