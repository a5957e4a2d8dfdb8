/*
 * Entry to the video verification walkthrough: newIntent builds an explicit intent that carries
 * the screen it was opened from.
 */
package com.drasario.kotlin.flow.videoVerification.walkthrough

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasario.WapxApplication

/**
 * The walkthrough of the video verification. Only its start is here.
 */
class VideoVerificationWalkthroughActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SOURCE_VIEW = "sourceView"

        fun newIntent(sourceView: VideoVerificationWalkthroughModels.VideoVerificationWalkthroughSourceView): Intent {
            // Built on the application context, so the caller needs no Context of its own; the
            // enum goes in as a Serializable extra.
            return Intent(WapxApplication.context(), VideoVerificationWalkthroughActivity::class.java)
                .putExtra(EXTRA_SOURCE_VIEW, sourceView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
