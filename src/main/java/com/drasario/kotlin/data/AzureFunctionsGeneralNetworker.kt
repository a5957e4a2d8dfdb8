package com.drasario.kotlin.data

import com.drasario.AccountApplication
import com.drasario.kotlin.flow.support.AnnouncementViewModel
import com.drasario.kotlin.flow.support.SupportRequest

/**
 * The backend's general functions. Every request names the signed-in user (userId, -1 when none).
 */
object AzureFunctionsGeneralNetworker {

    class AnnouncementRequest(val userId: Int, val udid: String)

    fun loadAnnouncement(request: SupportRequest, callback: (AnnouncementViewModel?) -> Unit) {
        BackendClient.post("support/announcement", AnnouncementRequest(AccountApplication.getUserId(), AccountApplication.udid()),
            AnnouncementViewModel::class.java, callback)
    }
}
