/*
 * Creates an ExoPlaybackManager on this fragment's view, attaches a VideoPlayerGlue to the
 * manager's player, then loads the video from the arguments. Caption availability, caption on/off,
 * the watch-later permission and the video's saved state each come from a stream observed on the
 * main thread and pushed into the glue or the track selector. Glue action clicks flow through a
 * PublishSubject into watchLater.toggle. The manager is paused in onPause and cleared, released
 * and dropped in onDestroyView along with the subscriptions.
 */
package co.cytero.tvapp.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import co.cytero.common.data.LoadUrlException
import co.cytero.common.playback.ExoPlaybackManager
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.playback.closedcaptions.setCaptionsEnabled
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.CyteroApplication
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * The TV player: plays the video of its arguments on the older playback manager, with the
 * leanback controls of VideoPlayerGlue (watch later, captions, live mode for live events).
 */
class VideoConsumptionExampleFragment : VideoSupportFragment() {

    private val disposables = CompositeDisposable()
    private var manager: ExoPlaybackManager? = null
    /**
     * Null until the manager hands out its player; the streams below call glue?. so emissions that
     * arrive earlier are skipped.
     */
    var glue: VideoPlayerGlue? = null
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val component = CyteroApplication.getInstance().appComponent
        val channel = requireArguments().getSerializable(CHANNEL) as Channel
        val video = requireArguments().getSerializable(VIDEO) as VideoItem
        val actionClicked = PublishSubject.create<VideoPlayerGlue.ActionClicked>()
        // The local val is used inside closures, and the field keeps the same instance for onPause
        // and onDestroyView.
        val manager = ExoPlaybackManager(view as ViewGroup).also { manager = it }
        // The end of the video or a load error finishes the activity; a load error also shows its
        // message as a toast.
        manager.start(object : ExoPlaybackManager.Callback {
            override fun onNextVideo() = requireActivity().finish()

            override fun onLoadError(error: LoadUrlException) {
                Toast.makeText(requireContext(), error.message, Toast.LENGTH_LONG).show()
                requireActivity().finish()
            }
        })
        // UPDATE_PERIOD_MS is the interval, in milliseconds, at which the leanback adapter
        // refreshes the controls; 500 gives two refreshes a second.
        manager.withPlayer { player ->
            glue = VideoPlayerGlue(this, LeanbackPlayerAdapter(requireContext(), player, UPDATE_PERIOD_MS), actionClicked, video.isLiveEvent).apply {
                host = VideoSupportFragmentGlueHost(this@VideoConsumptionExampleFragment)
                title = video.title
                subtitle = channel.title
            }
        }
        val watchLater = component.watchLaterSource
        // distinctUntilChanged drops settings emissions that leave this flag unchanged, so the
        // glue is touched only on a real change.
        disposables += component.captionsSettingService.settings.map { it.isAvailable }.distinctUntilChanged()
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { glue?.setClosedCaptionsVisibility(it) }
        // The cast assumes that the manager's player uses a DefaultTrackSelector; captions are
        // switched on that selector.
        disposables += component.captionsSettingService.settings.map { it.isEnabled }.distinctUntilChanged()
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { enabled -> manager.withPlayer { (it.trackSelector as DefaultTrackSelector).setCaptionsEnabled(it, enabled) } }
        disposables += component.permissionsProvider.isWatchLaterEnabled()
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { glue?.setWatchLaterVisibility(it) }
        // Each list change is reduced to whether this video is saved. Example: adding some other
        // video re-emits the list, but the result stays false, so the emission is dropped.
        disposables += watchLater.content
            .map { watchLater.isSaved(video.uid) }
            .distinctUntilChanged()
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { glue?.setWatchLaterState(it) }
        disposables += actionClicked.subscribeNoErrors { watchLater.toggle(video.uid) }
        // Loading starts after the glue and all subscriptions are set up.
        manager.init(video, channel, true, null)
    }

    override fun onPause() {
        super.onPause()
        manager?.forcePause()
    }

    override fun onDestroyView() {
        // The subscriptions end before the manager is released, so no later emission reaches a
        // released player.
        disposables.clear()
        manager?.run {
            clear()
            release()
        }
        // Nulling the field lets a later onPause or onDestroyView skip the released manager.
        manager = null
        super.onDestroyView()
    }

    companion object {
        private const val CHANNEL = "channel"
        private const val VIDEO = "video"
        private const val UPDATE_PERIOD_MS = 500

        fun newInstance(channel: Channel, video: VideoItem) = VideoConsumptionExampleFragment().apply {
            arguments = Bundle().apply {
                putSerializable(CHANNEL, channel)
                putSerializable(VIDEO, video)
            }
        }
    }
}
