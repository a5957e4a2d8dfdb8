/*
 * Answers subscription questions from Billing on each call, keeps a translation counter in
 * PrimitiveDataStorage, and shows the upgrade dialog. isPremium and isFreeTrialAvailable both
 * build on isSubscribed, so a change there moves all three.
 */
package com.drasario.kotlin

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.WapxApplication
import com.drasario.helpers.PrimitiveDataStorage
import com.drasario.kotlin.billing.Billing
import com.drasario.wapa.R

/**
 * Subscription state as the store's billing reports it. One plan: subscribed and premium are the
 * same state.
 */
object SubscriptionsApplication {

    fun refreshSubscriptions(callback: () -> Unit) {
        // The store is asked on every read; nothing is cached here.
        callback()
    }

    fun isSubscribed(): Boolean {
        return Billing.activeSubscription() != null
    }

    fun isPremium(): Boolean {
        return isSubscribed()
    }

    fun isFreeTrialAvailable(): Boolean {
        // A subscriber never gets a trial offer, whatever Billing.freeTrialAvailable says.
        return !isSubscribed() && Billing.freeTrialAvailable
    }

    fun getFreeTrialPrice(): String {
        return Billing.price(Billing.PREMIUM_MONTHLY)
    }

    fun getSubscriptionPrice(): String {
        return Billing.price(Billing.PREMIUM_MONTHLY)
    }

    /** Translations used so far (5 are free). */
    fun getTranslationCount(): Int {
        // maxOf clamps a negative stored value to 0.
        return maxOf(0, PrimitiveDataStorage.getInt(KEY_TRANSLATION_COUNT))
    }

    fun countTranslation() {
        // The count is read back through getTranslationCount, so a stored -3 becomes 1 here, not
        // -2.
        PrimitiveDataStorage.putInt(KEY_TRANSLATION_COUNT, getTranslationCount() + 1)
    }

    /** Asks the store for the subscription with its free trial; callback(paid). */
    fun startFreeTrial(activity: FragmentActivity, callback: (Boolean) -> Unit) {
        // The store's answer is moved onto the activity's UI thread before callback runs, so the
        // caller can touch views in it.
        Billing.purchase(Billing.PREMIUM_MONTHLY) { paid -> activity.runOnUiThread { callback(paid) } }
    }

    private const val KEY_TRANSLATION_COUNT = "kTranslationCount"

    fun getPremiumLabel(): String {
        return WapxApplication.context().getString(R.string.general_premium)
    }

    /** What the subscription gives and costs. */
    fun showUpgradeInfo(activity: FragmentActivity) {
        MaterialDialog(activity).show {
            title(R.string.upgrade_premium_features)
            // The message resource gets two arguments in this order: the premium label, then the
            // monthly price.
            message(text = activity.getString(R.string.upgrade_premium_info, getPremiumLabel(), getSubscriptionPrice()))
            positiveButton(R.string.general_ok_caps)
        }
    }
}
