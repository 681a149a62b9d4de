package co.cytero.videoapp.paywall.domain.repositories

import co.cytero.videoapp.paywall.domain.entities.PayWallSubscription
import io.reactivex.Single

interface PayWallSubscriptionRepository {
    fun getSubscriptions(): Single<List<PayWallSubscription>>
}
