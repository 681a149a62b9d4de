/*
 * Models each outcome of a billing purchase as a closed hierarchy, so a `when` over it can cover
 * every case without an else branch. The Success subtypes share purchase data, bundle id, payment
 * frequency and request, so code can read these without knowing which subtype it has.
 */
package co.cytero.core.billing

import co.cytero.videoapp.services.purchase.PurchaseService

sealed class BillingPurchasesStatus {
    sealed class Success: BillingPurchasesStatus() {
        abstract val data: PurchaseData
        abstract val bundleId: String
        abstract val paymentFrequency: String
        abstract val request: PurchaseService.PurchaseRequest

        data class Purchased(
            override val data: PurchaseData,
            val price: Double,
            val currency: String,
            override val bundleId: String,
            override val paymentFrequency: String,
            override val request: PurchaseService.PurchaseRequest
        ): Success()
        /**
         * Unlike Purchased, a restored purchase carries no price or currency.
         */
        data class Restored(
            override val data: PurchaseData,
            override val bundleId: String,
            override val paymentFrequency: String,
            override val request: PurchaseService.PurchaseRequest
        ): Success()
    }
    /**
     * Holds pricing before any PurchaseData or request exists.
     */
    data class Initiated(
        val price: Double,
        val currency: String,
        val bundleId: String,
        val paymentFrequency: String
        ): BillingPurchasesStatus()
    data class Consumed(val token: String): BillingPurchasesStatus()
    object Cancelled: BillingPurchasesStatus()
    /**
     * Both failures are singletons with no detail, so a disconnect is the only failure a caller
     * can tell apart.
     */
    sealed class Failed: BillingPurchasesStatus() {
        object Generic: Failed()
        object Disconnected: Failed()
    }
}
