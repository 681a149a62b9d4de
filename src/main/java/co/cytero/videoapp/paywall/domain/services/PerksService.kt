package co.cytero.videoapp.paywall.domain.services

import co.cytero.common.data.subscription.ISubscriptionRepository
import io.reactivex.Single

/** What a subscription gives, as lines to show. */
interface PerksService {
    fun getPerks(subscriptionId: String): Single<List<String>>

    /** A bundle gives the channels it opens and what its description says. */
    class Impl(private val subscriptionRepository: ISubscriptionRepository) : PerksService {
        override fun getPerks(subscriptionId: String): Single<List<String>> = subscriptionRepository.getBundles()
            .map { bundles -> bundles.first { it.id == subscriptionId }.let { it.channels.orEmpty() + listOfNotNull(it.description) } }
    }
}
