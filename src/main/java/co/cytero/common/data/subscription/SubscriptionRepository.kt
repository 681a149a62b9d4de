/*
 * Wraps the remote API calls for subscriptions and bundles in RxJava Singles behind the
 * subscription repository interface. Subscribing, unsubscribing and the purchased and
 * non-purchased lookups are moved onto the IO scheduler with subscribeOn, so callers choose where
 * to observe results. Bundles are read from the cache repository first, and the API is called only
 * on a miss, after which the fetched list is written back. Subscription lists have null entries
 * dropped before they reach callers.
 */
package co.cytero.common.data.subscription

import co.cytero.common.cache.ICacheRepository
import co.cytero.core.api.model.Subscription
import co.cytero.core.api.model.request.ReceiptRequest
import co.cytero.core.api.model.request.UnsubscribeRequest
import co.cytero.core.api.model.response.PurchasedBundlesResponse
import co.cytero.core.api.model.response.SubscribeResponse
import co.cytero.videoapp.api.CyteroApi
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SubscriptionRepository(
    private val mCyteroApi: CyteroApi,
    private val cacheRepository: ICacheRepository
) :
    ISubscriptionRepository {

    override fun subscribe(receiptRequest: ReceiptRequest): Single<SubscribeResponse> {
        return mCyteroApi.subscribe(receiptRequest)
            .subscribeOn(Schedulers.io())
    }

    override fun unsubscribe(purchaseId: String): Single<Any?> {
        return mCyteroApi.unsubscribe(UnsubscribeRequest(purchaseId))
            .subscribeOn(Schedulers.io())
    }

    override fun getPurchasedBundles(): Single<PurchasedBundlesResponse?> {
        return mCyteroApi.purchasedBundles
            .subscribeOn(Schedulers.io())
    }

    override fun getNonPurchasedSubscriptions(coupon: String?): Single<List<Subscription>> {
        // A null or empty coupon fails this chain, so the elvis falls back to the list that is not
        // filtered by coupon.
        val apiCall = coupon?.takeIf { it.isNotEmpty() }?.let {
            mCyteroApi.getNonPurchasedSubscriptionsForCoupon(coupon)
        } ?: mCyteroApi.nonPurchasedSubscriptions
        // filterNotNull turns the API's list, which may hold nulls, into a plain
        // List<Subscription>.
        return apiCall
            .map { it.filterNotNull() }
            .subscribeOn(Schedulers.io())
    }

    override fun getBundles(): Single<List<Subscription>> {
        // A cached list returns at once without touching the API.
        cacheRepository.bundles?.let { return Single.just(it) }
        // doOnSuccess stores the filtered list in the cache, so later calls take the cached branch
        // above.
        return mCyteroApi.bundles
            .map { it.filterNotNull() }
            .doOnSuccess(cacheRepository::setBundles)
    }


}
