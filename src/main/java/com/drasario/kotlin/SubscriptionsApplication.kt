package com.drasario.kotlin

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.drasario.WapxApplication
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
        return !isSubscribed() && Billing.freeTrialAvailable
    }

    fun getFreeTrialPrice(): String {
        return Billing.price(Billing.PREMIUM_MONTHLY)
    }

    fun getSubscriptionPrice(): String {
        return Billing.price(Billing.PREMIUM_MONTHLY)
    }

    fun getPremiumLabel(): String {
        return WapxApplication.context().getString(R.string.general_premium)
    }

    /** What the subscription gives and costs. */
    fun showUpgradeInfo(activity: FragmentActivity) {
        MaterialDialog(activity).show {
            title(R.string.upgrade_premium_features)
            message(text = activity.getString(R.string.upgrade_premium_info, getPremiumLabel(), getSubscriptionPrice()))
            positiveButton(R.string.general_ok_caps)
        }
    }
}
