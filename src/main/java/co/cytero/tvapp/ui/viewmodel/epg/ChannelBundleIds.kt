/*
 * Carries the bundle ids, product ids and channel that a locked channel needs.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.EpgChannelId

data class ChannelBundleIds(

    val bundleIds: List<BundleId>,
    val productIds: List<BundleId>,
    val channelId: EpgChannelId

)
