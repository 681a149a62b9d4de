/*
 * Splits the guide into a View, which owns the channel list, preview player and loading indicator,
 * and a ViewModel that connects them with RxJava. The view model shows each channel list the
 * EpgSource emits. It mirrors the shared channelLoading subject onto the loading indicator. It
 * also turns each channel click into a play-url request, and switchMapSingle drops a request still
 * in flight when a newer click arrives. Each result goes to PlayUrlResultHandler, together with
 * the loading subject, the playback holder, the bundles check and the bundles subject. The
 * handler's callback starts the player.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import co.cytero.common.playback.MediaSourceFactory
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.epg.EpgSource
import co.cytero.core.data.epg.PlayUrlProvider
import co.cytero.core.data.video.UrlData
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.newChildSwapDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.setVisible
import co.cytero.videoapp.R
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The guide: the channels with their programmes; a clicked channel plays in the preview. */
object EpgContent {

    interface View {
        val channelClicked: Observable<EpgSource.Channel>
        fun showChannels(channels: List<EpgSource.Channel>)
        fun setLoading(loading: Boolean)

        /** Plays the url until the result is disposed. */
        fun play(urlData: UrlData): Disposable

        class Impl(rootView: MotionLayout) : View {
            private val list = rootView.find<RecyclerView>(R.id.epg_channels)
            private val player = rootView.find<PlayerView>(R.id.epg_player)
            private val loading = rootView.find<android.view.View>(R.id.epg_loading)
            /**
             * Adapter clicks feed this subject, which the view model reads as channelClicked.
             */
            private val clicks = PublishSubject.create<EpgSource.Channel>()
            private val adapter = ChannelsAdapter(clicks::onNext)

            /**
             * Shows the list and player and hides the error view, which undoes what
             * EpgError.View.setShown(true) hid.
             */
            init {
                rootView.find<android.view.View>(R.id.epg_error).setVisible(false)
                list.setVisible(true)
                player.setVisible(true)
                list.adapter = adapter
            }

            override val channelClicked: Observable<EpgSource.Channel> = clicks

            override fun showChannels(channels: List<EpgSource.Channel>) = adapter.show(channels)

            override fun setLoading(loading: Boolean) = this.loading.setVisible(loading)

            /**
             * Each call builds a new player. The returned Disposable detaches that player from the
             * view and releases it, so every returned handle must be disposed to free its player.
             */
            override fun play(urlData: UrlData): Disposable {
                val exoPlayer = SimpleExoPlayer.Builder(player.context).build()
                player.player = exoPlayer
                exoPlayer.prepare(MediaSourceFactory().create(urlData.url.value, urlData.url.urlType))
                // Playback starts as soon as the source is prepared, with no separate play call.
                exoPlayer.playWhenReady = true
                return Disposables.fromAction {
                    player.player = null
                    exoPlayer.release()
                }
            }
        }
    }

    interface ViewModel : Disposable, AddDisposable {
        val bundlesRequired: Observable<ChannelBundleIds>

        class Impl(
            view: View,
            leftMenu: LeftMenu.ViewModel,
            channelLoading: Subject<Boolean>,
            epgSource: EpgSource,
            playUrlProvider: PlayUrlProvider,
            canHandleBundledVideoError: () -> Boolean,
            schedulers: SchedulersSet
        ) : BaseViewModel(), ViewModel {

            // Receives bundle-id requests from PlayUrlResultHandler and is exposed read-only as
            // bundlesRequired.
            private val bundles = PublishSubject.create<ChannelBundleIds>()
            override val bundlesRequired: Observable<ChannelBundleIds> = bundles

            init {
                val playback = newChildSwapDisposable()
                // Each emitted list replaces the adapter's contents in full, on the main scheduler
                // because the RecyclerView is touched.
                plusAssign(epgSource.channels.observeOn(schedulers.main).subscribeNoErrors(view::showChannels))
                plusAssign(channelLoading.observeOn(schedulers.main).subscribeNoErrors(view::setLoading))
                plusAssign(
                    view.channelClicked
                        .doOnNext {
                            // The loading indicator is shown and the left menu closed before the
                            // url request starts. This happens on every click, including clicks
                            // whose request is later dropped by switchMapSingle.
                            channelLoading.onNext(true)
                            leftMenu.close()
                        }
                        .switchMapSingle(playUrlProvider::getPlayUrl)
                        .observeOn(schedulers.main)
                        .subscribeNoErrors(PlayUrlResultHandler(channelLoading, playback, canHandleBundledVideoError, bundles) {
                            // Returns the player's Disposable, so the handler can stop this
                            // playback.
                            view.play(it.urlData)
                        })
                )
            }
        }
    }

    private class ChannelsAdapter(private val onClick: (EpgSource.Channel) -> Unit) : RecyclerView.Adapter<ChannelsAdapter.Holder>() {
        private var channels = emptyList<EpgSource.Channel>()
        /**
         * The pattern is fixed to 24-hour HH:mm in the device time zone; a programme starting at
         * 19:30 local time shows as 19:30.
         */
        private val time = SimpleDateFormat("HH:mm", Locale.US)

        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        fun show(channels: List<EpgSource.Channel>) {
            this.channels = channels
            // Rebinds every row, because no difference between the old and new lists is computed.
            notifyDataSetChanged()
        }

        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
            isFocusable = true
            // These paddings are raw pixels, not dp, so they look smaller on denser screens.
            setPadding(24, 16, 24, 16)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = channels[position]
            // Builds the channel title followed by each programme's start time and title, all
            // separated by three spaces. For example, a News channel with two programmes gives
            // "News   19:00 Headlines   19:30 Weather". A channel with no programmes shows only
            // its title and trailing spaces.
            holder.text.text = channel.programmes.joinToString("   ", "${channel.title}   ") { "${time.format(Date(it.startMs))} ${it.title}" }
            // The listener is set again on every bind, so a recycled row reports the channel it
            // currently shows.
            holder.text.setOnClickListener { onClick(channel) }
        }
    }
}
