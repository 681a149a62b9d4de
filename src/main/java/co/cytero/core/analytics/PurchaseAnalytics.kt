package co.cytero.core.analytics

import co.cytero.core.billing.BillingPurchasesStatus
import tv.powr.logger.Log

/** Reports the purchase funnel: a store purchase screen shown, and a purchase made. */
interface PurchaseAnalytics {

    fun analyticsInitiatedHandler(status: BillingPurchasesStatus.Initiated)

    fun analyticsPurchasedHandler(status: BillingPurchasesStatus.Success.Purchased)

    /** Writes the events to the app's logger. */
    class Impl : PurchaseAnalytics {

        override fun analyticsInitiatedHandler(status: BillingPurchasesStatus.Initiated) = Log.d(
            "event" to "purchase_initiated", "bundle_id" to status.bundleId,
            "frequency" to status.paymentFrequency, "price" to status.price, "currency" to status.currency
        )

        override fun analyticsPurchasedHandler(status: BillingPurchasesStatus.Success.Purchased) = Log.d(
            "event" to "purchase_completed", "bundle_id" to status.bundleId,
            "frequency" to status.paymentFrequency, "price" to status.price, "currency" to status.currency
        )
    }
}
