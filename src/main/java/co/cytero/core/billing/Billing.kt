package co.cytero.core.billing

import co.cytero.videoapp.services.purchase.PurchaseService
import io.reactivex.Observable
import io.reactivex.Single

/** The store the app buys bundles from; outcomes of purchase() arrive on purchaseStatus. */
interface Billing {
    val purchaseStatus: Observable<BillingPurchasesStatus>

    fun purchase(request: PurchaseService.PurchaseRequest)

    /** Everything the user owns in the store, subscriptions and products. */
    fun getPurchases(): Single<List<PurchaseData>>

    fun acknowledgePurchase(token: String)

    fun consumePurchase(token: String)
}
