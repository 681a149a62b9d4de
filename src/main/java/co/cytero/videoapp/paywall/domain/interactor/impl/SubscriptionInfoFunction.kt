/*
 * Pairs a paywall subscription with its perk lines as a Maybe: apply asks the interactor's
 * perksService for the subscription's id and wraps the list with the subscription.
 */
package co.cytero.videoapp.paywall.domain.interactor.impl

import co.cytero.videoapp.paywall.domain.entities.PayWallSubscription
import co.cytero.videoapp.paywall.domain.entities.PayWallSubscriptionInfo
import io.reactivex.MaybeSource
import io.reactivex.functions.Function

/** Completes a subscription with the perks it gives. */
class SubscriptionInfoFunction(private val interactor: PayWallInteractorImpl) :
    Function<PayWallSubscription, MaybeSource<PayWallSubscriptionInfo>> {

    /**
     * A failing perks lookup gives a failing Maybe. A successful one always gives one value, never
     * an empty Maybe.
     */
    override fun apply(subscription: PayWallSubscription): MaybeSource<PayWallSubscriptionInfo> =
        interactor.perksService.getPerks(subscription.id)
            .map { PayWallSubscriptionInfo(subscription, it) }
            .toMaybe()
}
