/*
 * Routes navigation requests to the hosting MainActivity. Fragments replace the R.id.fragment
 * container and get a back stack entry, and dialog fragments are shown through the activity's
 * fragment manager. The info, auth and subscription screens are opened through the activity, some
 * of them for a result. Construction gets the activity-scoped VideosViewModel and then injects
 * mCacheRepository, which showInfo needs.
 */
package co.cytero.videoapp.ui

import android.content.Intent

import androidx.lifecycle.ViewModelProviders

import co.cytero.common.cache.ICacheRepository
import co.cytero.common.data.LoadUrlException
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.Playlist
import co.cytero.core.api.model.VideoGroup
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.BundleId
import co.cytero.videoapp.EmailAuthActivity
import co.cytero.videoapp.InfoActivity
import co.cytero.videoapp.MainActivity
import co.cytero.videoapp.R
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.ui.base.BaseDialogFragment
import co.cytero.videoapp.ui.base.BaseFragment
import co.cytero.videoapp.util.ShareUrlHelper
import co.cytero.videoapp.viewmodels.VideosViewModel

import javax.inject.Inject

class MainRouterMobileImpl(val mainActivity: MainActivity) : MainRouter {

    @Inject
    lateinit var mCacheRepository: ICacheRepository

    private val mVideosViewModel: VideosViewModel

    init {
        // Scoped to mainActivity, so this is the same instance that other
        // ViewModelProviders.of(mainActivity) callers receive.
        mVideosViewModel = ViewModelProviders.of(mainActivity).get(VideosViewModel::class.java)
        // Fills the @Inject field mCacheRepository; reading it before this line would throw
        // UninitializedPropertyAccessException.
        CyteroApplication.getInstance().appComponent.inject(this)
    }

    override fun playLiveEvent(videoItem: VideoItem, channel: Channel) {
        mainActivity.onLiveEventSelected(channel, videoItem)
    }

    override fun executeBackAction() {
        mainActivity.onBackPressed()
    }

    override fun shareLiveEvent(fragment: BaseFragment, channel: Channel, videoItem: VideoItem) {
        ShareUrlHelper.shareLiveEvent(fragment, channel, videoItem)
    }

    override fun replaceToFragment(baseFragment: BaseFragment) {
        // The back stack entry is named after the fragment's class, so a later executeBackAction
        // pops back to the previous fragment; commit() schedules the transaction rather than
        // running it at once.
        mainActivity.supportFragmentManager.beginTransaction()
                .addToBackStack(baseFragment.javaClass.name)
                .replace(R.id.fragment, baseFragment)
                .commit()
    }

    override fun replaceToFragment(baseDialogFragment: BaseDialogFragment) {
        // Dialogs are tagged with their class name and are not placed on this router's back stack.
        baseDialogFragment.show(mainActivity.supportFragmentManager, baseDialogFragment.javaClass.name)
    }

    override fun showInfo(videoGroup: VideoGroup, videoItem: VideoItem) {
        // Only the uid goes into the Intent, so the full item is stored in the cache repository
        // before the screen opens.
        mCacheRepository.putItem(videoItem)

        val intent = Intent(mainActivity, InfoActivity::class.java)
        intent.putExtra("VIDEO_ITEM_UID", videoItem.uid)

        // Playlist adds PLAYLIST_ID and Channel adds CHANNEL_ID; any other VideoGroup subtype adds
        // neither extra.
        when (videoGroup) {
            is Playlist -> intent.putExtra("PLAYLIST_ID", videoGroup.baseId)
            is Channel -> intent.putExtra("CHANNEL_ID", videoGroup.baseId)
        }

        mainActivity.onShowInfoClicked()
        // The result comes back to mainActivity's onActivityResult under request code 1095.
        mainActivity.startActivityForResult(intent, 1095)
        // Called right after the launch so the new screen slides up while the current one holds.
        mainActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.hold)
    }

    override fun showSubscriptionScreen(urlException: LoadUrlException.PaymentRequired.Bundle, videoItem: VideoItem?) {
        // The fixed origin string tells the subscription screen that it was opened from this
        // route.
        mainActivity.showSubscriptionScreen(urlException, videoItem, "from_live_event_inactive")
    }

    override fun showSubscriptionScreen(bundleIds: List<BundleId>, productIds: List<BundleId>, channelId: String, videoItem: VideoItem?, requestCode: Int) {
        mainActivity.showSubscriptionScreen(bundleIds, productIds, channelId, videoItem, "from_channel_item", requestCode)
    }

    /**
     * The caller's requestCode is passed through so that it can tell its own auth result apart.
     */
    override fun showAuthScreen(from: String, showSkip: Boolean, requestCode: Int) {
        val intent = Intent(mainActivity, EmailAuthActivity::class.java)
        intent.putExtra("IGNORE_PROFILE_INFO", true)
        intent.putExtra("extra_from", from)
        intent.putExtra("EXTRA_SHOW_SKIP_BUTTON", showSkip)
        mainActivity.startActivityForResult(intent, requestCode)
    }
}
