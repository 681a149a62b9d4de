/*
 * Declares the navigation a main-screen fragment asks for: live events, going back, sharing,
 * swapping in fragments or dialogs, info, and the subscription and auth screens. The subscription
 * screen opens either from a bundle payment error or from explicit id lists with a request code
 * for its result.
 */
package co.cytero.videoapp.ui

import co.cytero.common.data.LoadUrlException
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoGroup
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.BundleId
import co.cytero.videoapp.ui.base.BaseDialogFragment
import co.cytero.videoapp.ui.base.BaseFragment

/** The phone's navigation: the screens a fragment of the main screen can open. */
interface MainRouter {
    fun playLiveEvent(videoItem: VideoItem, channel: Channel)
    fun executeBackAction()
    fun shareLiveEvent(fragment: BaseFragment, channel: Channel, videoItem: VideoItem)
    fun replaceToFragment(baseFragment: BaseFragment)
    fun replaceToFragment(baseDialogFragment: BaseDialogFragment)
    fun showInfo(videoGroup: VideoGroup, videoItem: VideoItem)
    fun showSubscriptionScreen(urlException: LoadUrlException.PaymentRequired.Bundle, videoItem: VideoItem?)
    /**
     * ChannelDetailsFragment passes the same list as both bundleIds and productIds.
     */
    fun showSubscriptionScreen(bundleIds: List<BundleId>, productIds: List<BundleId>, channelId: String, videoItem: VideoItem?, requestCode: Int)
    fun showAuthScreen(from: String, showSkip: Boolean, requestCode: Int)
}
