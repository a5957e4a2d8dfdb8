/*
 * Fetches the service announcement and shows it on the main thread.
 */
package com.drasario.kotlin.flow.support

import com.drasario.kotlin.data.AzureFunctionsGeneralNetworker
import com.drasario.kotlin.mvp.BaseMvpPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SupportPresenter : BaseMvpPresenter<SupportView>(), SupportPresenterBase {

    // A failed call shows no announcement.
    override fun loadAnnouncement(request: SupportRequest) {
        AzureFunctionsGeneralNetworker.loadAnnouncement(request) { answer ->
            GlobalScope.launch(Dispatchers.Main) {
                view?.showAnnouncement(AnnouncementViewModel(answer?.message ?: ""))
            }
        }
    }
}
