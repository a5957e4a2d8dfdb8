// Stand-in for the app store's billing service, which cannot run here. Nothing can be bought:
// it answers unpaid until a test's own call sets a subscription.
package com.drasario.kotlin.billing

object Billing {
    const val PREMIUM_MONTHLY = "premium_monthly"

    @Volatile
    private var activeSubscription: String? = null

    @Volatile
    var freeTrialAvailable = false

    /** The subscription the store reports as paid, or null. */
    fun activeSubscription(): String? = activeSubscription

    /** For tests only. */
    fun setActiveSubscription(productId: String?) {
        activeSubscription = productId
    }

    fun price(productId: String): String = if (productId == PREMIUM_MONTHLY) "9.99 EUR" else ""

    /** A purchase never completes here. */
    fun purchase(productId: String, callback: (Boolean) -> Unit) {
        callback(false)
    }
}
