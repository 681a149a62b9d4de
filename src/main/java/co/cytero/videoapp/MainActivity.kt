/*
 * Shows the channel list once the app's start-up succeeds and sends the list's actions on to the
 * playback and subscription screens. onCreate subscribes to the ApplicationInitializer state on
 * the main scheduler. onStartState shows a loading or error text in the status view; on Success it
 * hides that view, synchronises purchases and adds ChannelsFragment. Every subscription is held in
 * one CompositeDisposable that onDestroy disposes. Videos open one of two playback screens, picked
 * by ApplicationSettings flags, and subscription screens open through SubscriptionsActivity.show
 * with BundleArgs.
 */
package co.cytero.videoapp

import android.os.Bundle
import android.widget.TextView
import co.cytero.common.data.LoadUrlException
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.ApplicationInitializer
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.VideoId
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.core.ui.viewmodel.bundles.ContentMetadata
import co.cytero.core.util.DPLog
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.setVisible
import co.cytero.videoapp.playback.VideoPlayerActivity
import co.cytero.videoapp.ui.MainRouterMobileImpl
import co.cytero.videoapp.ui.fragment.channels.ChannelsFragment
import co.cytero.videoapp.ui.fragment.subscriptions.ConfirmSubscriptionFragment
import co.cytero.videoapp.ui.parental.gate.ParentalGateActivity
import io.reactivex.disposables.CompositeDisposable

/** The phone's main screen: waits for the start-up, then lists the channels in R.id.fragment. */
class MainActivity : ParentalGateActivity() {

    val router by lazy { MainRouterMobileImpl(this) }

    private val component get() = CyteroApplication.getInstance().appComponent
    private val disposables = CompositeDisposable()
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.main_status)
        // Tapping the status text runs the start-up again, and the new state reaches onStartState
        // through the subscription made below.
        status.setOnClickListener { component.applicationInitializer.reload() }
        disposables += component.applicationInitializer.state
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors(::onStartState)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun onStartState(state: ApplicationInitializer.State) {
        when (state) {
            is ApplicationInitializer.State.Error -> status.text = getString(state.messageId) + "\n" + getString(R.string.phone_retry)
            ApplicationInitializer.State.Success -> {
                status.setVisible(false)
                // Errors from the purchase sync are only logged, and the success callback does
                // nothing.
                disposables += component.purchaseService.synchronizePurchases().subscribe({}, DPLog::e)
                // The fragment is added only when the container is empty, so a re-created
                // activity, whose fragment manager restores the existing fragment, or a repeated
                // Success does not stack a second list.
                if (supportFragmentManager.findFragmentById(R.id.fragment) == null) {
                    supportFragmentManager.beginTransaction().add(R.id.fragment, ChannelsFragment()).commit()
                }
            }
            else -> status.setText(R.string.phone_loading)
        }
    }

    /** Live events and other videos each open the playback screen their setting chooses. */
    fun playVideo(channel: Channel, video: VideoItem) {
        // A video counts as live if it is flagged as a live event or if its channel has type
        // liveEvents; either case uses the live-event playback flag.
        if (video.isLiveEvent || channel.type == "liveEvents") onLiveEventSelected(channel, video)
        else play(channel, video, component.applicationSettings.playbackV2)
    }

    fun onLiveEventSelected(channel: Channel, videoItem: VideoItem) =
        play(channel, videoItem, component.applicationSettings.playbackV2ForLiveEvents)

    private fun play(channel: Channel, video: VideoItem, playbackV2: Boolean) {
        // When the flag is true, PlaybackActivity opens; when it is false, VideoPlayerActivity
        // opens.
        if (playbackV2) PlaybackActivity.start(this, channel, video) else VideoPlayerActivity.start(this, channel, video)
    }

    /** Nothing plays on this screen, so there is nothing to pause before the info screen opens. */
    fun onShowInfoClicked() = DPLog.checkpoint()

    /**
     * The bundle ids, recommended bundle, product ids and video id are taken from the
     * payment-required error. The title metadata is added only when a video item is given.
     */
    fun showSubscriptionScreen(e: LoadUrlException.PaymentRequired.Bundle, videoItem: VideoItem?, from: String) =
        SubscriptionsActivity.show(
            this,
            BundleArgs(e.bundleIds, e.recommendedBundleId, e.productIds, e.videoId, videoItem?.let { ContentMetadata(it.title) }),
            from, REQUEST_SUBSCRIPTION
        )

    /** The bundles that open a locked video of a channel, offered for that video. */
    fun showSubscriptionScreen(bundleIds: List<BundleId>, productIds: List<BundleId>, channelId: String, videoItem: VideoItem?, from: String, requestCode: Int) =
        SubscriptionsActivity.show(
            this,
            BundleArgs(bundleIds, null, productIds, videoItem?.let { VideoId(it.uid) }, videoItem?.let { ContentMetadata(it.title) }),
            from, requestCode
        )

    fun showConfirmSubscriptionScreen(fragment: ConfirmSubscriptionFragment, isAnimOpen: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (isAnimOpen) {
            // The enter and exit animations slide to the left and the pop animations slide to the
            // right; without isAnimOpen the replace uses no custom animation.
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
        }
        // Because the transaction is added to the back stack, Back returns to the fragment that
        // was replaced.
        transaction.replace(R.id.fragment, fragment).addToBackStack(null).commit()
    }

    companion object {
        /**
         * This is the request code that the payment-required overload of showSubscriptionScreen
         * passes to SubscriptionsActivity.
         */
        const val REQUEST_SUBSCRIPTION = 1087
    }
}
