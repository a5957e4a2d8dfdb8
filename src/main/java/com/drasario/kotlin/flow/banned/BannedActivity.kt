/*
 * newIntent packs the ban's reason, message, expiry and id under the EXTRA_ keys, and onCreate
 * reads the reason back as the title.
 */
package com.drasario.kotlin.flow.banned

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasario.WapxApplication

/**
 * Tells the user about the account's ban. Only its start is here.
 */
class BannedActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_REASON = "reason"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_EXPIRY_DATE = "expiryDate"
        const val EXTRA_BAN_ID = "banId"

        /**
         * expiryDate goes in as a Long extra, so readers must use getLongExtra with the same key.
         */
        fun newIntent(reason: String, message: String, expiryDate: Long, banId: String): Intent {
            return Intent(WapxApplication.context(), BannedActivity::class.java)
                .putExtra(EXTRA_REASON, reason)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_EXPIRY_DATE, expiryDate)
                .putExtra(EXTRA_BAN_ID, banId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra gives null when EXTRA_REASON is missing, so the title is then null.
        title = intent.getStringExtra(EXTRA_REASON)
    }
}
