/*
 * Contract of the menu screen: MenuPresenterApi loads the account and runs the full-screen offer's
 * countdown, MenuView receives the results, and MenuModels holds the request, the view model and
 * the event classes posted on the bus.
 */
package com.drasario.kotlin.flow.menu

import com.drasario.kotlin.mvp.MvpPresenter

interface MenuView {
    fun displayLoadAccount(viewModel: MenuModels.LoadAccountViewModel)
    fun hideFfaDialog()
    /**
     * Receives 100, 80, 60, 40, 20, 0 from MenuPresenter.startFfaCountdown, one value per second.
     */
    fun setFfaProgress(progress: Int)
}

interface MenuPresenterApi : MvpPresenter<MenuView> {
    fun loadAccount(request: MenuModels.LoadAccountRequest)
    /** Whether a touch on the full-screen offer is swallowed (it is while the countdown runs). */
    fun handleFfaTouch(): Boolean
    fun startFfaCountdown()
}

class MenuModels {
    class LoadAccountRequest
    class LoadAccountViewModel(val userName: String, val pictureId: String, val inPrison: Boolean)

    // bus events
    class DrawerOpened
    class DrawerLock
    class DrawerUnlock
    class TracksCountChange
    class UnreadCountChange
}
