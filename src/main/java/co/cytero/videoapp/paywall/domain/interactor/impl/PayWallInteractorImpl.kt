/*
 * Serves the paywall by picking, from the repository's subscription list, the one whose id equals
 * the funnel provider's bundle id, and builds both the shown subscription info and the purchase
 * request from that match. getSubscription and purchase share that lookup, so when nothing matches
 * neither one emits nor completes. Purchase status and video id are passed straight through from
 * the purchase service and video repository.
 */
package co.cytero.videoapp.paywall.domain.interactor.impl

import co.cytero.core.util.ActivityHolder
import co.cytero.videoapp.paywall.domain.entities.PayWallSubscription
import co.cytero.videoapp.paywall.domain.entities.PayWallSubscriptionInfo
import co.cytero.videoapp.paywall.domain.interactor.PayWallInteractor
import co.cytero.videoapp.paywall.domain.repositories.PayWallSubscriptionRepository
import co.cytero.videoapp.paywall.domain.repositories.PayWallVideoRepository
import co.cytero.videoapp.paywall.domain.services.PerksService
import co.cytero.videoapp.paywall.expose.dependencies.services.ExternalFunnelProvider
import co.cytero.videoapp.services.purchase.PurchaseService
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

class PayWallInteractorImpl(
    private val subscriptionRepository: PayWallSubscriptionRepository,
    private val videoRepository: PayWallVideoRepository,
    internal val perksService: PerksService,
    private val purchaseService: PurchaseService,
    private val funnelProvider: ExternalFunnelProvider
) : PayWallInteractor {

     /**
      * Read once at construction, so it holds whichever stream purchaseService.status returned at
      * that moment.
      */
     override val purchaseStatus: Observable<PurchaseService.PurchaseStatus> = purchaseService.status

    /**
     * The matched subscription is mapped by SubscriptionInfoFunction, which is handed this
     * interactor; with no match the result stays pending, because the lookup ends in Maybe.never.
     */
    override fun getSubscription(): Maybe<PayWallSubscriptionInfo> =
        getMatchedFunnelSubscription()
            .flatMap(SubscriptionInfoFunction(this))

    // Emits the subscription whose id matches the funnel's bundle id; never completes if none matches
    private fun getMatchedFunnelSubscription(): Maybe<PayWallSubscription> =
        subscriptionRepository.getSubscriptions()
        .flatMapMaybe { subscriptionList ->
                subscriptionList
                    .firstOrNull { it.id == funnelProvider.getBundleId() }
                    ?.let {
                        // Reached for the first subscription in list order whose id matches, so a
                        // duplicate id later in the list is never picked.
                        Maybe.just(it)
                    }
                    ?: Maybe.never()
            }

    override fun getVideoId(): Maybe<Int> = videoRepository.getVideoId()

    /**
     * Only a subscription with a non-empty paymentFrequency gets a NonConsumable request, with its
     * productId as sku and its id as bundle id; in either case the Completable handed back is
     * Completable.complete().
     */
    override fun purchase(activity: ActivityHolder): Completable =
        getMatchedFunnelSubscription()
            .flatMapCompletable { subscription ->
                if (subscription.paymentFrequency.isNotEmpty()) {
                    purchaseService.purchaseItem(
                        PurchaseService.PurchaseRequest.NonConsumable(
                            activity = activity,
                            sku = subscription.productId,
                            bundleId = subscription.id,
                            paymentFrequency = subscription.paymentFrequency
                        )
                    )
                }
                Completable.complete()
            }
}
