/*
 * Entry to the report screen. newIntent builds an explicit intent that carries the reported user's
 * id and the ReportType as extras under the two keys.
 */
package com.drasario.kotlin.flow.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Reporting a user for a reason. Only its start is here.
 */
class ReportActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OTHER_USER_ID = "otherUserId"
        const val EXTRA_REPORT_TYPE = "reportType"

        /**
         * ReportType is an enum, so putExtra stores it as a Serializable and the reader must cast
         * it back.
         */
        fun newIntent(context: Context, otherUserId: Int, type: ReportModels.ReportType): Intent {
            return Intent(context, ReportActivity::class.java)
                .putExtra(EXTRA_OTHER_USER_ID, otherUserId)
                .putExtra(EXTRA_REPORT_TYPE, type)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
