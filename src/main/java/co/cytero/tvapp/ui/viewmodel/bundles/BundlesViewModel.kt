package co.cytero.tvapp.ui.viewmodel.bundles

import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.core.data.entity.BundleId
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.core.ui.viewmodels.BaseViewModel
import io.reactivex.Maybe
import io.reactivex.Single

/** The TV bundles screen: the bundles its args name, and the purchase of the one chosen. */
class BundlesViewModel(
    args: BundleArgs,
    subscriptionRepository: ISubscriptionRepository,
    private val purchase: (BundleItemViewData) -> PurchaseBundle.ViewModel
) : BaseViewModel() {

    /** Products by the args' product ids; other bundles by the bundle ids, or all when no id is given. */
    val items: Single<List<BundleItemViewData>> = subscriptionRepository.getBundles().map { bundles ->
        val anyIds = args.bundleIds.isNotEmpty() || args.productIds.isNotEmpty()
        bundles.filter { bundle ->
            if (bundle.type == "PRODUCT") args.productIds.any { it.id == bundle.id }
            else !anyIds || args.bundleIds.any { it.id == bundle.id }
        }.map { BundleItemViewData(it, BundleId(it.id), args.playableId) }
    }

    /** Buys [item]; its first result ends the purchase and closes its progress dialog. */
    fun buy(item: BundleItemViewData): Maybe<PurchaseBundle.Result> {
        val purchase = purchase(item)
        plusAssign(purchase)
        return purchase.result.firstElement().doFinally { purchase.dispose() }
    }
}
