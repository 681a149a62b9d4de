/*
 * Turns billing purchase events into app-level purchase statuses, analytics calls and server
 * receipt submissions, and reconciles known purchases with the server on demand. The init block
 * subscribes several times to the one billing purchaseStatus stream, and adds each subscription to
 * the shared GlobalDisposable. A successful purchase is stored if consumable, wrapped in a
 * SyncPurchaseRequest and sent through submitReceiptRequest, which then consumes or acknowledges
 * it and notifies the lock icon service. synchronizePurchases rebuilds such requests from
 * billing's purchases, stored consumables and the bundle list, submits them together, and then
 * updates the lock icon state.
 */
package co.cytero.videoapp.services.purchase

import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.core.analytics.PurchaseAnalytics
import co.cytero.core.api.model.request.GatewayData
import co.cytero.core.api.model.request.ReceiptRequest
import co.cytero.core.api.model.response.SubscribeResponse
import co.cytero.core.billing.Billing
import co.cytero.core.billing.BillingPurchasesStatus
import co.cytero.core.billing.PurchaseData
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.video.LockIconEnabledService
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.extenstions.rx2.Singles
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseRequest
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseStatus
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import tv.powr.logger.Log

class PurchaseServiceImpl(
        private val subscriptionRepository: ISubscriptionRepository,
        private val billing: Billing,
        private val consumablePurchasesStorage: ConsumablePurchasesStorage,
        private val disposables: GlobalDisposable,
        private val lockIconEnabledService: LockIconEnabledService,
        analytics: PurchaseAnalytics
) : PurchaseService {

    /**
     * Has no replay, so an observer only sees statuses emitted after it subscribes; it is fed
     * Initiated, Failed, Cancelled and Completed.
     */
    override val status = PublishSubject.create<PurchaseStatus>()

    /**
     * Initiated reaches status in doOnNext, before the analytics handler runs; the
     * Success.Purchased subscription only feeds analytics, and status for a success comes from the
     * receipt chain below.
     */
    init {
        // analytics
        billing.purchaseStatus
                .ofType(BillingPurchasesStatus.Initiated::class.java)
                .doOnNext { status.onNext(PurchaseStatus.Initiated) }
                .subscribeNoErrors(analytics::analyticsInitiatedHandler)
                .let(disposables::plusAssign)

        billing.purchaseStatus
                .ofType(BillingPurchasesStatus.Success.Purchased::class.java)
                .subscribeNoErrors(analytics::analyticsPurchasedHandler)
                .let(disposables::plusAssign)

        billing.purchaseStatus
                .ofType(BillingPurchasesStatus.Failed::class.java)
                .subscribeNoErrors { status.onNext(PurchaseStatus.Failed) }
                .let(disposables::plusAssign)

        billing.purchaseStatus
                .ofType(BillingPurchasesStatus.Cancelled::class.java)
                .subscribeNoErrors { status.onNext(PurchaseStatus.Cancelled) }
                .let(disposables::plusAssign)

        // billing
        billing.purchaseStatus
                .ofType(BillingPurchasesStatus.Success::class.java)
                .subscribeNoErrors { when (val request = it.request) {
                    is PurchaseRequest.Consumable -> consumablePurchasesStorage.store(
                            it.data.token,
                            VideoId(request.videoId),
                            it.data
                    )
                } }
                .let(disposables::plusAssign)

        // switchMap drops a receipt submission still in flight when a newer success arrives, so
        // the earlier purchase gets no Completed status. Errors become false, so a failed
        // submission emits Completed(false) and the stream carries on.
        billing.purchaseStatus
                .ofType(BillingPurchasesStatus.Success::class.java)
                .switchMap { when (val request = it.request) {
                    is PurchaseRequest.Consumable -> submitReceiptRequest(SyncPurchaseRequest.Consumable(
                            it.data,
                            it.bundleId,
                            it.paymentFrequency,
                            VideoId(request.videoId)
                    ))
                    is PurchaseRequest.NonConsumable -> submitReceiptRequest(
                            SyncPurchaseRequest.NonConsumable(it.data, it.bundleId, it.paymentFrequency)
                    )

                }.map { true }.onErrorReturn { false }.toObservable() }
                .subscribeNoErrors { status.onNext(PurchaseStatus.Completed(it)) }
                .let(disposables::plusAssign)
    }

    /**
     * Each request's failure is turned into false and ignored, so one bad receipt does not stop
     * the others. Errors from building the list are logged and swallowed by onErrorComplete.
     * Because update() is called while the chain is assembled, its Completable exists before any
     * receipt is sent, and its own errors are not swallowed.
     */
    override fun synchronizePurchases(): Completable = buildReceiptsToSynchronize()
            .flatMapCompletable {
                if (it.isEmpty()) Completable.complete()
                else it.map { request -> submitReceiptRequest(request)
                        .map { true }
                        .onErrorReturn { false }
                        .ignoreElement()
                }.let(Completable::merge)
            }
            .doOnError { Log.e { "message" to "Failed to synchronize purchases: ${it.message}" } }
            .onErrorComplete()
            .andThen(lockIconEnabledService.update())

    /**
     * Only starts the billing flow; the outcome arrives through the purchaseStatus subscriptions
     * in init.
     */
    override fun purchaseItem(request: PurchaseRequest) {
        billing.purchase(request)
    }

    /**
     * Adds stored consumable purchase data, so consumables are resubmitted along with what billing
     * reports.
     */
    private fun restoreConsumablePurchases() = consumablePurchasesStorage.getPurchasesDataByToken().values.toList()

    private fun buildReceiptsToSynchronize(): Single<List<SyncPurchaseRequest>> = Singles.zip(
            billing.getPurchases(),
            subscriptionRepository.getBundles()
    ) { purchases, subscriptions ->

        val subscriptionsByProductId = subscriptions.associateBy { it.productId }
        // The two lists are not deduplicated, so a purchase present in both yields two requests.
        val allPurchases = purchases + restoreConsumablePurchases()
        val videoIdsByToken = consumablePurchasesStorage.getVideoIdsByToken()
        // Example: a purchase with sku "x" whose bundle has type "PRODUCT" becomes Consumable only
        // if its token has a stored video id, and is dropped otherwise. Any other type becomes
        // NonConsumable, and a sku that matches no bundle is dropped. If two bundles share a
        // productId, associateBy keeps the last one.
        allPurchases.mapNotNull { purchase ->
            subscriptionsByProductId[purchase.sku]?.let { subscription ->
                if ("PRODUCT" == subscription.type) {
                    videoIdsByToken[purchase.token]?.let { videoId ->
                        SyncPurchaseRequest.Consumable(purchase, subscription.id, subscription.paymentFrequency, videoId)
                    }
                } else {
                    SyncPurchaseRequest.NonConsumable(purchase, subscription.id, subscription.paymentFrequency)
                }
            }
        }
    }

    /**
     * On success, a purchase that is not yet acknowledged is consumed if it is consumable and
     * acknowledged otherwise, in both cases by its token. An already acknowledged purchase skips
     * both steps, but the lock icon service is still notified. Errors are logged and passed on to
     * the caller.
     */
    private fun submitReceiptRequest(request: SyncPurchaseRequest): Single<SubscribeResponse> = subscriptionRepository
            .subscribe(request.toReceiptRequest())
            .doOnSuccess { if (!request.data.isAcknowledged) {
                when (request) {
                    is SyncPurchaseRequest.Consumable -> billing.consumePurchase(request.data.token)
                    is SyncPurchaseRequest.NonConsumable -> billing.acknowledgePurchase(request.data.token)
                }
            } }
            .doOnSuccess { lockIconEnabledService.notifyBundlePurchased()
                Log.d { "message" to "Purchase has been synchronized: ${request.bundleId}" }
            }
            .doOnError {
                Log.e { "message" to "Failed to synchronize purchase: ${request.bundleId}" }
            }

    /**
     * Callers fill bundleId with the bundle's id and planType with its paymentFrequency.
     */
    private sealed class SyncPurchaseRequest {
        abstract val data: PurchaseData
        abstract val bundleId: String
        abstract val planType: String
        abstract fun toReceiptRequest(): ReceiptRequest

        data class Consumable(
                override val data: PurchaseData,
                override val bundleId: String,
                override val planType: String,
                val videoId: VideoId
        ) : SyncPurchaseRequest() {

            /**
             * Unlike NonConsumable, the receipt also carries the video id.
             */
            override fun toReceiptRequest() = ReceiptRequest(
                    bundleId,
                    planType,
                    GatewayData.from(data),
                    videoId.id
            )
        }

        data class NonConsumable(
                override val data: PurchaseData,
                override val bundleId: String,
                override val planType: String
        ) : SyncPurchaseRequest() {

            override fun toReceiptRequest() = ReceiptRequest(
                    bundleId,
                    planType,
                    GatewayData.from(data)
            )
        }
    }
}
