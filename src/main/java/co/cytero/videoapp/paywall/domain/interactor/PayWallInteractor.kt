package co.cytero.videoapp.paywall.domain.interactor

import co.cytero.core.util.ActivityHolder
import co.cytero.videoapp.paywall.domain.entities.PayWallSubscriptionInfo
import co.cytero.videoapp.services.purchase.PurchaseService
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

/** The paywall of a funnel: the one subscription it sells, and buying it. */
interface PayWallInteractor {
    val purchaseStatus: Observable<PurchaseService.PurchaseStatus>

    fun getSubscription(): Maybe<PayWallSubscriptionInfo>

    fun getVideoId(): Maybe<Int>

    fun purchase(activity: ActivityHolder): Completable
}
