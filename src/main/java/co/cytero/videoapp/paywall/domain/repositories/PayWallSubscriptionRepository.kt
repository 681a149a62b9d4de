/*
 * Supplies the subscriptions the paywall lists, built from the bundles of the shared subscription
 * repository.
 */
package co.cytero.videoapp.paywall.domain.repositories

import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.videoapp.paywall.domain.entities.PayWallSubscription
import io.reactivex.Single

interface PayWallSubscriptionRepository {
    fun getSubscriptions(): Single<List<PayWallSubscription>>

    /** The app's bundles, as the paywall sells them. */
    class Impl(private val subscriptionRepository: ISubscriptionRepository) : PayWallSubscriptionRepository {
        // Each bundle maps to one subscription with its id, productId and paymentFrequency, in the
        // bundles' order. An empty list stays empty, and an error passes through unchanged.
        override fun getSubscriptions(): Single<List<PayWallSubscription>> = subscriptionRepository.getBundles()
            .map { bundles -> bundles.map { PayWallSubscription(it.id, it.productId, it.paymentFrequency) } }
    }
}
