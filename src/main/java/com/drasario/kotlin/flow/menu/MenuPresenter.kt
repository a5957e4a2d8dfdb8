/*
 * Loads the account for the menu and runs the full-screen offer's countdown. loadAccount stores a
 * successful answer in AccountApplication before handing it to the attached view.
 * startFfaCountdown posts FFA_STEPS + 1 delayed updates to the main thread. ffaRunning is true
 * from the start of the countdown until the last update runs, and handleFfaTouch reports that
 * flag.
 */
package com.drasario.kotlin.flow.menu

import android.os.Handler
import android.os.Looper
import com.drasario.AccountApplication
import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.kotlin.mvp.BaseMvpPresenter

class MenuPresenter : BaseMvpPresenter<MenuView>(), MenuPresenterApi {

    companion object {
        /** The full-screen offer counts down from 100 in this many steps of FFA_STEP_MS. */
        const val FFA_STEPS = 5
        const val FFA_STEP_MS = 1000L
    }

    /**
     * A main-looper handler, so every progress update runs on the UI thread whichever thread calls
     * startFfaCountdown.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the posted runnables on the main thread; volatile so a read on any thread sees the
     * latest value.
     */
    @Volatile
    private var ffaRunning = false

    // The answer is stored, then shown; a failed call changes nothing.
    override fun loadAccount(request: MenuModels.LoadAccountRequest) {
        AzureFunctionsGeneralNetworker.loadAccount { answer ->
            if (answer != null && answer.success) {
                AccountApplication.updateAccount(answer.userName, answer.pictureId, answer.inPrison)
                // view is null once detached, so a late answer is still stored but not shown.
                view?.displayLoadAccount(MenuModels.LoadAccountViewModel(answer.userName, answer.pictureId, answer.inPrison))
            }
        }
    }

    override fun handleFfaTouch(): Boolean {
        return ffaRunning
    }

    // Progress goes 100, 80, ... 0 on the main thread; then the offer stays until it is tapped.
    override fun startFfaCountdown() {
        ffaRunning = true
        for (step in 0..FFA_STEPS) {
            handler.postDelayed({
                // Integer maths: step 2 gives 100 - 200 / 5 = 60. Step 0 shows 100 at once (delay
                // 0), and step 5 shows 0 after 5000 ms and ends the run.
                view?.setFfaProgress(100 - step * 100 / FFA_STEPS)
                if (step == FFA_STEPS) {
                    ffaRunning = false
                }
            }, step * FFA_STEP_MS)
        }
    }
}
