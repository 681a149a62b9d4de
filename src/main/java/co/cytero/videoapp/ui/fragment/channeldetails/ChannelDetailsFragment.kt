/*
 * Lists one channel's videos. onCreate builds a ChannelViewModel that holds the channel.
 * onViewCreated subscribes to two of its streams on the main scheduler: the channel's items from
 * the data repository, and the set of videos to lock. Locked uids live in a field that the
 * adapter's isLocked reads, so a new set needs only a redraw. Each resume tells the view model the
 * screen is visible. Clicks go to the subscription screen, the live event player or the activity's
 * player.
 */
package co.cytero.videoapp.ui.fragment.channeldetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import co.cytero.common.funnel.lock.accessIds
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.BundleId
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.MainActivity
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.base.BaseFragment
import co.cytero.videoapp.ui.fragment.channels.RowsAdapter
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextVideoItem
import io.reactivex.disposables.CompositeDisposable

/**
 * A channel's videos, loaded once the screen is visible; locked ones show a lock and open the
 * subscriptions screen, the others play; a long-press opens the context menu.
 */
class ChannelDetailsFragment : BaseFragment() {

    private val component get() = CyteroApplication.getInstance().appComponent
    /**
     * Read from the arguments on each access. A fragment built without newInstance has no
     * arguments, and requireArguments throws.
     */
    private val channel get() = requireArguments().getSerializable(ARG_CHANNEL) as Channel
    private lateinit var viewModel: ChannelViewModel
    private val disposables = CompositeDisposable()
    /**
     * Replaced whole on each lock emission. It starts empty, so nothing shows locked before the
     * first emission.
     */
    private var lockedUids = emptySet<String>()

    /**
     * Showing the last row asks the repository to load more of the channel's items. A long-press
     * opens the context menu for the video in this channel.
     */
    private val adapter = RowsAdapter<VideoItem>(
        { it.title }, ::onVideoClicked,
        { component.menuRouter.showMenu(ContextVideoItem(channel, it)) },
        { it.uid in lockedUids },
        { component.dataRepository.loadMoreChannelItemsIfNeeded(channel) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory gives the view model the lock icon service. ViewModelProvider keeps one
        // instance across configuration changes, so create runs only when none exists yet.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ChannelViewModel(component.lockIconService) as T
        }).get(ChannelViewModel::class.java)
        viewModel.setChannel(channel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_channel_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.find<TextView>(R.id.channel_title).text = channel.title
        view.find<RecyclerView>(R.id.channel_videos).adapter = adapter
        // switchMap drops the previous channel's item stream when another channel is selected.
        // Each list replaces the adapter's items.
        disposables += viewModel.channelSelected
            .switchMap(component.dataRepository::onChannelItemsLoaded)
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { adapter.items = it }
        disposables += viewModel.lockIconsToShow
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { locked ->
                lockedUids = locked.map { it.uid }.toSet()
                // A full redraw rebinds every row, so isLocked is read again for each one.
                adapter.notifyDataSetChanged()
            }
    }

    override fun onDestroyView() {
        // Cleared rather than disposed, so the same container can take new subscriptions when the
        // view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        // Only becoming visible is reported; pausing tells the view model nothing.
        if (isVisible) viewModel.screenVisible()
    }

    private fun onVideoClicked(video: VideoItem) {
        val activity = requireActivity() as MainActivity
        // Locked wins over live, so a locked live event still opens the subscription screen.
        when {
            // Products and bundles both travel in each list: the screen keeps each kind by its own list.
            video.uid in lockedUids -> video.accessIds().map(::BundleId).let {
                activity.router.showSubscriptionScreen(it, it, channel.channelId, video, MainActivity.REQUEST_SUBSCRIPTION)
            }
            video.isLiveEvent -> activity.router.playLiveEvent(video, channel)
            else -> activity.playVideo(channel, video)
        }
    }

    companion object {
        private const val ARG_CHANNEL = "channel"

        /**
         * The channel travels as a Serializable argument and survives fragment recreation.
         */
        fun newInstance(channel: Channel) = ChannelDetailsFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_CHANNEL, channel) }
        }
    }
}
