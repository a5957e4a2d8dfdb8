/*
 * newIntent stores the chat's id, partner name, photo URL, language, origin flag and optional
 * first message under the EXTRA_ keys; onCreate shows the name as the title.
 */
package com.drasario.kotlin.flow.conversation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Chat with one user. Only its start is here: the older screens open it for the support chat.
 */
class ConversationActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_NAME = "name"
        const val EXTRA_PHOTO_URL = "photoUrl"
        const val EXTRA_LANGUAGE = "language"
        const val EXTRA_FROM_PROFILE = "fromProfile"
        const val EXTRA_FIRST_MESSAGE = "firstMessage"

        /**
         * chatId goes in as an Int extra and fromProfile as a Boolean, so readers need getIntExtra
         * and getBooleanExtra with the same keys; a null firstMessage is stored as a null String
         * extra.
         */
        fun newIntent(context: Context, chatId: Int, name: String, photoUrl: String, language: String, fromProfile: Boolean, firstMessage: String?): Intent {
            return Intent(context, ConversationActivity::class.java)
                .putExtra(EXTRA_CHAT_ID, chatId)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_PHOTO_URL, photoUrl)
                .putExtra(EXTRA_LANGUAGE, language)
                .putExtra(EXTRA_FROM_PROFILE, fromProfile)
                .putExtra(EXTRA_FIRST_MESSAGE, firstMessage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_NAME)
    }
}
