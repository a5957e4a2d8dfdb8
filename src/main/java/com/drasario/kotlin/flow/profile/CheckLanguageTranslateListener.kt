/*
 * Handles a tap that asks for the profile tagline to be translated from originLanguage to
 * targetLanguage. A subscribed user, or one whose translation count is still below five, gets a
 * TranslateRequest passed to the fragment's presenter. Anyone else gets an upgrade dialog built on
 * the fragment's activity.
 */
package com.drasario.kotlin.flow.profile

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.kotlin.SubscriptionsApplication
import com.drasario.wapa.R

class CheckLanguageTranslateListener(
        private val fragment: ProfileFragment,
        private val profile: ProfileModel,
        private val originLanguage: String,
        private val targetLanguage: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val subscriptions = SubscriptionsApplication

        // Without a subscription only a limited number of translations is allowed
        if (subscriptions.isSubscribed() || subscriptions.getTranslationCount() < 5) {
            val request = TranslateRequest(originLanguage, targetLanguage, profile.tagline)
            fragment.getPresenter().translateTagline(request)
        } else {
            // When the fragment has no activity, no dialog is built and the tap does nothing.
            fragment.lifecycleActivity?.let {
                // With a free trial, the dialog joins two texts with a dash and offers three
                // buttons. Without one, it formats the subscription price into a single text and
                // offers two buttons.
                if (subscriptions.isFreeTrialAvailable()) {
                    val dialog = MaterialDialog(it)
                    val tipCheck = fragment.getString(R.string.conversation_upgrade_to_keep_translating_free_trial)
                    val trialText = fragment.getString(R.string.general_upgrade_seven_day_free_trial_then_monthly)
                    val message = tipCheck + " - " + String.format(trialText, subscriptions.getFreeTrialPrice())
                    dialog.message(null, message)
                    dialog.neutralButton(R.string.general_not_now)
                    // Both upgrade actions receive this listener itself as well as the activity.
                    dialog.negativeButton(R.string.general_upgrade_more_info, null, CheckLanguageMoreInfoAction(it, this@CheckLanguageTranslateListener))
                    dialog.positiveButton(R.string.general_upgrade_try_it_for_free, null, CheckLanguageTryItAction(it, this@CheckLanguageTranslateListener))
                    dialog.show()
                } else {
                    val dialog = MaterialDialog(it)
                    val tipCheck = fragment.getString(R.string.conversation_upgrade_to_keep_translating)
                    val message = String.format(tipCheck, subscriptions.getSubscriptionPrice())
                    dialog.message(null, message)
                    dialog.negativeButton(R.string.general_not_now)
                    dialog.positiveButton(R.string.general_upgrade_more_info, null, CheckLanguageMoreInfoAction(it, this@CheckLanguageTranslateListener))
                    dialog.show()
                }
            }
        }
    }

}
