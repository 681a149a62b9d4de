/*
 * Defines the purchase contract. purchaseItem starts a purchase without returning a result, and
 * the outcome is reported through the status stream. synchronizePurchases is a Completable that
 * reports only success or error. The requests form a sealed hierarchy in which the consumable
 * variant adds a video id.
 */
package co.cytero.videoapp.services.purchase

import co.cytero.core.util.ActivityHolder

import io.reactivex.Completable
import io.reactivex.Observable

interface PurchaseService {

    val status: Observable<PurchaseStatus>

    fun purchaseItem(request: PurchaseRequest)

    fun synchronizePurchases(): Completable

    /**
     * Sealed, so a when over status must handle all four outcomes. Only Completed carries data.
     */
    sealed class PurchaseStatus {
        object Initiated : PurchaseStatus()
        data class Completed(val wasReceiptSynchronized: Boolean) : PurchaseStatus()
        object Cancelled : PurchaseStatus()
        object Failed : PurchaseStatus()
    }

    /**
     * Both variants share these four abstract fields, and callers can read them without checking
     * the subtype.
     */
    sealed class PurchaseRequest {
        abstract val activity: ActivityHolder
        abstract val sku: String
        abstract val bundleId: String
        abstract val paymentFrequency: String

        /**
         * The only variant tied to a specific video, through videoId.
         */
        data class Consumable(
            override val activity: ActivityHolder,
            override val sku: String,
            override val bundleId: String,
            override val paymentFrequency: String,
            val videoId: String
        ) : PurchaseRequest()

        data class NonConsumable(
            override val activity: ActivityHolder,
            override val sku: String,
            override val bundleId: String,
            override val paymentFrequency: String
        ) : PurchaseRequest()
    }
}
