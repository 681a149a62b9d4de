/*
 * Shows a full-screen playback widget for one channel video, which start() hands in as
 * serializable extras. onCreate turns the Channel and VideoItem into a ChannelInfoEntity and a
 * playing-video entity, then builds the widget's view model from the app's playback dependencies.
 * On the first creation only, it asks the queue controller to play the channel from that video.
 * The widget is kept as a Disposable and disposed in onDestroy.
 */
package co.cytero.videoapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.cytero.core.BaseActivity
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.ChannelId
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.playback.toPlayingVideoEntity
import co.cytero.core.util.ActivityHolder
import co.cytero.videoapp.ui.viewmodel.playback.PlaybackViewModelFactory
import co.cytero.videoapp.ui.viewmodel.playback.widgets.PlaybackWidget
import io.reactivex.disposables.Disposable

/** The phone playback screen: the playback widget over the app's playback queue. */
class PlaybackActivity : BaseActivity() {

    private lateinit var widget: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)

        // These casts throw if the activity was started without both extras, so start() is the
        // entry that fills them.
        val channel = intent.getSerializableExtra(EXTRA_CHANNEL) as Channel
        val video = intent.getSerializableExtra(EXTRA_VIDEO) as VideoItem
        // Only the channel's id, title and ads config are carried into playback.
        val channelEntity = ChannelInfoEntity(ChannelId(channel.channelId), channel.title, channel.adsConfig)
        val entity = video.toPlayingVideoEntity(channelEntity)
        val dependencies = CyteroApplication.getInstance().appComponent.playbackDependencies

        widget = PlaybackWidget.ViewModel.Impl(
            playingVideoEntity = entity,
            view = PlaybackWidget.View.Impl(root),
            activityHolder = ActivityHolder.Impl(this),
            controller = dependencies.provideLocalPlaybackController(),
            schedulers = dependencies.provideSchedulersSet(),
            orientationSource = dependencies.provideOrientationSource(),
            adViewProvider = dependencies.provideBindableAdViewProviderWrapper(),
            factory = PlaybackViewModelFactory.Impl(dependencies)
        )
        // A screen re-created (e.g. after rotation) finds its video already in the queue.
        if (savedInstanceState == null) {
            dependencies.providePlaybackQueueController().playChannel(channelEntity, entity.video.id)
        }
    }

    override fun onDestroy() {
        widget.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * start() and onCreate share these keys, so both must use the same names.
         */
        private const val EXTRA_CHANNEL = "channel"
        private const val EXTRA_VIDEO = "video"

        @JvmStatic
        fun start(context: Context, channel: Channel, video: VideoItem) {
            context.startActivity(
                Intent(context, PlaybackActivity::class.java)
                    .putExtra(EXTRA_CHANNEL, channel)
                    .putExtra(EXTRA_VIDEO, video)
            )
        }
    }
}
