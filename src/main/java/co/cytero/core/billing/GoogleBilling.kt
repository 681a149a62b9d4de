/*
 * Wraps the Play Billing client in reactive streams that report every purchase outcome on
 * purchaseStatus. Connection state lives in billingState, and the first init block keeps
 * reconnecting from it. A request passed to purchase is joined with the latest state, then either
 * restored (the SKU is already owned) or sent to the billing screen. Opening the screen publishes
 * the SKU details, which the third init block joins with the purchases-updated callback to emit
 * Purchased. That join only fires when skuDetails and request have both emitted before the
 * callback.
 */
package co.cytero.core.billing

import android.content.Context

import co.cytero.core.api.model.Subscription
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.extenstions.rx2.Singles
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.rx2.withLatestFrom
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseRequest

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import tv.powr.logger.Log

class GoogleBilling(context: Context, private val disposables: GlobalDisposable) : Billing {

    companion object {
        private const val TAG = "BILLING_PURCHASES_CYTERO"
    }


    private enum class BillingState {
        Connected, Disconnected, Connecting, Error
    }

    sealed class BillingError : Throwable() {
        object Failed : BillingError()
        object Disconnected : BillingError()
    }

    /**
     * A successful update does not emit a status here; it goes to successPurchases so the third
     * init block can pair it with SKU details and the request. A null purchase list becomes an
     * empty list.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                purchaseStatus.onNext(BillingPurchasesStatus.Failed.Disconnected)
            }
            BillingResponseCode.OK -> {
                successPurchases.onNext(purchases.orEmpty())
            }
            BillingResponseCode.USER_CANCELED -> {
                purchaseStatus.onNext(BillingPurchasesStatus.Cancelled)
            }
            else -> {
                Log.d(
                    "message" to "onPurchasesUpdated: ${billingResult.debugMessage} " +
                            "responseCode: ${billingResult.responseCode}, purchases: $purchases"
                )
                purchaseStatus.onNext(BillingPurchasesStatus.Failed.Generic)
            }
        }
    }

    /**
     * A BehaviorSubject, so withLatestFrom and getPurchases see the current state even if it was
     * set before they subscribed.
     */
    private val billingState: BehaviorSubject<BillingState> = BehaviorSubject.create()
    private val request: PublishSubject<PurchaseRequest> = PublishSubject.create()
    /**
     * Filled by buyPurchase just before the billing screen opens; read only as the latest value in
     * the Purchased join.
     */
    private val skuDetails: PublishSubject<SkuDetails> = PublishSubject.create()
    private val successPurchases: PublishSubject<List<Purchase>> = PublishSubject.create()
    override val purchaseStatus: PublishSubject<BillingPurchasesStatus> = PublishSubject.create()

    private val billingStateListener = object : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            billingState.onNext(
                if (billingResult.responseCode == BillingResponseCode.OK)
                    BillingState.Connected
                else
                    BillingState.Error
            )
        }

        override fun onBillingServiceDisconnected() {
            billingState.onNext(BillingState.Disconnected)
        }
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchaseUpdateListener)
        .enablePendingPurchases()
        .build()

    // State manager: reconnects after a delay whenever the connection is lost or fails
    init {

        // startWith makes the first connection attempt immediate, without the 10-second delay.
        // Each later Disconnected or Error is retried after 10 seconds. take(10) caps the attempts
        // at ten, counting the first. distinctUntilChanged runs before the filter, so two Error
        // values in a row with no Connecting between them start only one retry.
        val connecting: Observable<BillingState> = billingState
            .distinctUntilChanged()
            .filter { it == BillingState.Disconnected || it == BillingState.Error }
            .delay(10L, TimeUnit.SECONDS)
            .startWith(BillingState.Disconnected)
            .take(10L)

        // Setting Connecting before startConnection lets getPurchases wait for the real outcome
        // instead of acting on a stale Disconnected.
        disposables += connecting.subscribeNoErrors {
            billingState.onNext(BillingState.Connecting)
            billingClient.startConnection(billingStateListener)
        }
    }


    // Purchase flow
    init {

        // Checks owned purchases of the matching type first, so an already-owned SKU gives
        // Restored without reopening the billing screen.
        fun makePurchase(request: PurchaseRequest): Observable<BillingPurchasesStatus> {
            val skuType = getItemType(request.paymentFrequency)
            return queryPurchase(skuType)
                .flatMap { purchases ->
                    purchases.find { it.sku == request.sku }
                        ?.let { restorePurchase(request, it) }
                        ?: buyPurchase(skuType, request)
                }
                .toObservable()
        }

        // withLatestFrom attaches the current connection state to each request. switchMap drops
        // the in-flight chain of an older request when a newer one arrives.
        val makePurchase =
            request.withLatestFrom(billingState)
                .switchMap {
                    val (request, state) = it
                    if (state == BillingState.Connected) {
                        // Errors become Failed statuses so the outer stream never terminates and
                        // later requests still get handled.
                        makePurchase(request).onErrorReturn { error ->
                            if (error is BillingError.Disconnected)
                                BillingPurchasesStatus.Failed.Disconnected
                            else
                                BillingPurchasesStatus.Failed.Generic
                        }
                    } else {
                        Observable.just<BillingPurchasesStatus>(BillingPurchasesStatus.Failed.Disconnected)
                    }
                }


        // Every status from the request chain is pushed into purchaseStatus.
        disposables += makePurchase.subscribeNoErrors(purchaseStatus)
    }


    init {
        // Joins each successful update with the most recent SKU details and request. Nothing is
        // emitted unless those details are for the requested SKU and a purchase with that SKU is
        // in the list. If skuDetails or request has not emitted yet, the update is dropped.
        disposables += successPurchases
            .withLatestFrom(skuDetails, request)
            .subscribeNoErrors {
                val (purchases, details, request) = it
                val purchase = purchases.find {
                    it.sku == request.sku && details.sku == request.sku
                }
                if (purchase != null) {
                    // The price is converted from micros, so 4990000 micros becomes 4.99.
                    purchaseStatus.onNext(
                        BillingPurchasesStatus.Success.Purchased(
                            mapToPurchaseData(purchase),
                            details.priceAmountMicros / 1000000.0,
                            details.priceCurrencyCode,
                            request.bundleId,
                            request.paymentFrequency,
                            request
                        )
                    )
                }
            }
    }

    /**
     * The details are published before the flow launches, so they are already stored when the
     * update callback fires. Initiated only means the screen opened; the final result comes later
     * through purchaseUpdateListener.
     */
    private fun buyPurchase(skuType: String, request: PurchaseRequest): Single<BillingPurchasesStatus> =
        getSkuDetails(skuType, request.sku)
            .doOnSuccess(this.skuDetails::onNext)
            .flatMap {
                val params = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(request.bundleId)
                    .setSkuDetails(it)
                    .build()

                Log.d("message" to "purchaseSubscription: start to show subscription screen")

                val response = billingClient.launchBillingFlow(request.activity.activity, params)
                Log.d("message" to "launchBillingFlow: ${response.debugMessage} responseCode: ${response.responseCode}")

                when (response.responseCode) {
                    BillingResponseCode.OK -> Single.just<BillingPurchasesStatus>(
                        BillingPurchasesStatus.Initiated(
                            it.priceAmountMicros / 1000000.0,
                            it.priceCurrencyCode,
                            request.bundleId,
                            request.paymentFrequency,
                        )
                    )

                    // Becomes Failed.Disconnected through the onErrorReturn in the purchase flow.
                    // Every other non-OK code becomes Failed.Generic.
                    BillingResponseCode.SERVICE_DISCONNECTED ->
                        Single.error<BillingPurchasesStatus>(BillingError.Disconnected)

                    else ->
                        Single.error<BillingPurchasesStatus>(BillingError.Failed)
                }
            }

    /**
     * Wraps the async query in a Single. Any non-OK code or an empty details list fails with
     * BillingError.Failed.
     */
    private fun getSkuDetails(skuType: String, skuId: String): Single<SkuDetails> =
        Single.create<SkuDetails> { emitter ->
            billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setType(skuType)
                    .setSkusList(listOf(skuId))
                    .build()
            ) { billingResult, skuDetailsList ->
                val details = skuDetailsList?.firstOrNull()
                if (billingResult.responseCode == BillingResponseCode.OK && details != null) {
                    emitter.onSuccess(details)
                } else {
                    emitter.onError(BillingError.Failed)
                }
            }
        }

    /**
     * Reports an owned purchase without calling the billing client.
     */
    private fun restorePurchase(request: PurchaseRequest, data: PurchaseData): Single<BillingPurchasesStatus> =
        Single.just(
            BillingPurchasesStatus.Success.Restored(
                data,
                request.bundleId,
                request.paymentFrequency,
                request
            )
        )


    /**
     * Only FREQ_ONE_TIME maps to INAPP; every other frequency, including unknown ones, is treated
     * as a subscription.
     */
    private fun getItemType(paymentFrequency: String): String =
        if (Subscription.FREQ_ONE_TIME == paymentFrequency) {
            BillingClient.SkuType.INAPP
        } else {
            BillingClient.SkuType.SUBS
        }

    /**
     * Fire-and-forget: the outcome is delivered only through purchaseStatus.
     */
    override fun purchase(request: PurchaseRequest) {
        this.request.onNext(request)
    }

    /**
     * Waits for the first state that is not Connecting. If that state is Connected, it queries
     * subscriptions and in-app items together and concatenates them, subscriptions first. Error or
     * Disconnected fails with BillingError.Disconnected.
     */
    override fun getPurchases(): Single<List<PurchaseData>> =
        billingState
            .filter { it != BillingState.Connecting }
            .map { it == BillingState.Connected }
            .take(1)
            .single(false)
            .flatMap { isConnected ->
                if (isConnected) {
                    Singles.zip(
                        queryPurchase(BillingClient.SkuType.SUBS),
                        queryPurchase(BillingClient.SkuType.INAPP)
                    ) { subs, inApp -> subs + inApp }
                } else {
                    Single.error<List<PurchaseData>>(BillingError.Disconnected)
                }
            }

    override fun acknowledgePurchase(token: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(token)
            .build()

        // The result is only logged; no status is emitted, whether acknowledgement succeeds or
        // fails.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            Log.d("message" to "acknowledgePurchase, response code: ${billingResult.responseCode}")
        }
    }

    override fun consumePurchase(token: String) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(token)
            .build()

        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            Log.d("message" to "consumePurchase, response code: ${billingResult.responseCode}")
            // ITEM_ALREADY_OWNED also counts as consumed, so callers get Consumed(token) for both
            // codes.
            if (billingResult.responseCode == BillingResponseCode.OK ||
                billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED
            ) {
                purchaseStatus.onNext(BillingPurchasesStatus.Consumed(token))
            }
        }
    }

    private fun mapToPurchaseData(purchase: Purchase) =
        PurchaseData(
            purchase.sku,
            purchase.originalJson,
            purchase.signature,
            purchase.purchaseToken,
            purchase.isAcknowledged
        )

    /**
     * queryPurchases is called inside Single.create, so the query runs on whichever thread
     * subscribes.
     */
    private fun queryPurchase(type: String): Single<List<PurchaseData>> =
        Single.create { emitter ->
            val purchases = billingClient.queryPurchases(type)
            Log.d("message" to "queryPurchase for type: $type, response code: ${purchases.billingResult.responseCode}, message: ${purchases.billingResult.debugMessage}")

            when (purchases.responseCode) {
                BillingResponseCode.OK -> {
                    // A null purchase list gives an empty list rather than an error.
                    emitter.onSuccess(purchases.purchasesList?.map(this::mapToPurchaseData).orEmpty())
                }
                BillingResponseCode.SERVICE_DISCONNECTED -> emitter.onError(BillingError.Disconnected)
                else -> emitter.onError(BillingError.Failed)
            }
        }
}
