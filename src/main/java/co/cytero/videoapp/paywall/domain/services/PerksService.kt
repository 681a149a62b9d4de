package co.cytero.videoapp.paywall.domain.services

import io.reactivex.Single

/** What a subscription gives, as lines to show. */
interface PerksService {
    fun getPerks(subscriptionId: String): Single<List<String>>
}
