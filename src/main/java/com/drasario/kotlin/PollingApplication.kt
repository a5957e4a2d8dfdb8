/*
 * refresh asks loadCounts for both numbers, then on the main looper stores each one that differs
 * and sends one bus event per changed count, so screens redraw only for the count that moved.
 */
package com.drasario.kotlin

import android.os.Handler
import android.os.Looper
import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.kotlin.flow.menu.MenuModels
import com.eightbitlab.rxbus.Bus

/**
 * Unread messages and new tracks as the backend last counted them; each refresh that changes a
 * count tells the screens on the bus.
 */
object PollingApplication {
    @Volatile
    private var unreadMessages = 0
    @Volatile
    private var tracks = 0

    fun unreadMessagesCount(): Int = unreadMessages

    fun tracksCount(): Int = tracks

    // The counts change and the events go out on the main thread, where the screens read them.
    fun refresh(callback: () -> Unit) {
        AzureFunctionsGeneralNetworker.loadCounts { answer -> Handler(Looper.getMainLooper()).post {
            if (answer != null) {
                if (answer.unreadMessages != unreadMessages) {
                    unreadMessages = answer.unreadMessages
                    Bus.send(MenuModels.UnreadCountChange())
                }
                if (answer.tracks != tracks) {
                    tracks = answer.tracks
                    Bus.send(MenuModels.TracksCountChange())
                }
            }
            // Runs even when the answer is null or nothing changed, so a caller waiting on the
            // refresh is always released; a failed call leaves the old counts in place.
            callback()
        } }
    }
}
