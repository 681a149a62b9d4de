package co.cytero.tvapp.ui.viewmodel.bundles

import co.cytero.core.api.model.Subscription
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.PlayableId

/** A bundle on offer, and the content it is bought for (needed by a PRODUCT). */
data class BundleItemViewData(
    val subscription: Subscription,
    val bundleId: BundleId,
    val playableId: PlayableId?
)
