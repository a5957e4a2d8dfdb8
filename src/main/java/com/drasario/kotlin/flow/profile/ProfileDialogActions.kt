/*
 * Button handlers for the profile's dialogs. Each one is a (MaterialDialog) -> Unit, so it can be
 * passed straight in as a dialog callback. A handler starts the free trial, shows the upgrade
 * info, opens the report screen, or sends a block request through the fragment's presenter.
 */
package com.drasario.kotlin.flow.profile

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.kotlin.SubscriptionsApplication
import com.drasario.kotlin.flow.report.ReportActivity
import com.drasario.kotlin.flow.report.ReportModels

// The buttons of the profile's dialogs.

/** Starts the free trial; the user is blocked when it is paid, with the messages deleted. */
class BlockUserTryItForFreeAction(private val activity: FragmentActivity, private val fragment: ProfileFragment, private val otherUserId: Int) : (MaterialDialog) -> Unit {
    /**
     * When startFreeTrial calls back, its flag becomes deleteMessages. The block request is sent
     * on either outcome, and messages are deleted only when the flag is true.
     */
    override fun invoke(dialog: MaterialDialog) {
        SubscriptionsApplication.startFreeTrial(activity) { paid ->
            fragment.getPresenter().blockUser(BlockUserAction(otherUserId, paid))
        }
    }
}

class BlockUserMoreInfoAction(private val activity: FragmentActivity, private val fragment: ProfileFragment, private val otherUserId: Int) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        SubscriptionsApplication.showUpgradeInfo(activity)
    }
}

/** Opens the report screen for the reason. */
class ReportUserAction(
    private val activity: FragmentActivity,
    private val fragment: ProfileFragment,
    private val showTips: Boolean,
    private val otherUserId: Int,
    private val type: ReportModels.ReportType
) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // The reason travels to ReportActivity as a Serializable extra, next to the user id.
        activity.startActivity(ReportActivity.newIntent(activity, otherUserId, type))
    }
}

class UpgradeMoreInfoAction(private val activity: FragmentActivity, private val fragment: ProfileFragment) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        SubscriptionsApplication.showUpgradeInfo(activity)
    }
}

class UpgradeTryItAction(private val activity: FragmentActivity, private val fragment: ProfileFragment) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // The trial's outcome is ignored; the empty callback leaves the screen as it is.
        SubscriptionsApplication.startFreeTrial(activity) { }
    }
}

class CheckLanguageMoreInfoAction(private val activity: FragmentActivity, private val listener: CheckLanguageTranslateListener) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        SubscriptionsApplication.showUpgradeInfo(activity)
    }
}

class CheckLanguageTryItAction(private val activity: FragmentActivity, private val listener: CheckLanguageTranslateListener) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // Same call as UpgradeTryItAction, but offered from the translate check's dialog.
        SubscriptionsApplication.startFreeTrial(activity) { }
    }
}
