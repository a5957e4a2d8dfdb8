/*
 * Contract of the support screen: SupportPresenterBase loads the announcement for a
 * SupportRequest, which carries no data, and SupportView shows it as an AnnouncementViewModel.
 */
package com.drasario.kotlin.flow.support

import com.drasario.kotlin.mvp.MvpPresenter

interface SupportView {
    fun showAnnouncement(viewModel: AnnouncementViewModel)
}

interface SupportPresenterBase : MvpPresenter<SupportView> {
    fun loadAnnouncement(request: SupportRequest)
}

class SupportRequest

/** The service announcement; "" when there is none. */
class AnnouncementViewModel(val message: String)
