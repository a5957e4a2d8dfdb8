/*
 * Holds where the walkthrough was opened from; GENERAL is the only source defined.
 */
package com.drasario.kotlin.flow.videoVerification.walkthrough

class VideoVerificationWalkthroughModels {
    /** Where the walkthrough was opened from. */
    enum class VideoVerificationWalkthroughSourceView {
        GENERAL
    }
}
