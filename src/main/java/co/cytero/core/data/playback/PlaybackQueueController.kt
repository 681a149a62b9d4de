/*
 * Keeps a playback queue as a list of videos plus an index, and turns that queue into a stream of
 * load states that drives the player. Playlist and channel requests are resolved asynchronously
 * into a queue. Those queues go into the same subject that direct video lists, stop requests and
 * next/previous/retry shifts write to. Each new queue calls prepare on the player and then looks
 * up the URL and ads for the indexed item, emitting Loading and then Success or Error, or Idle
 * when the index holds no item. Success starts playback, later Idle states stop it, and an Ended
 * player state advances the queue.
 */
package co.cytero.core.data.playback

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.PlaylistInfoEntity
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.playback.ads.AdsProvider
import co.cytero.core.data.video.VideoUrlProvider
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.extenstions.rx2.filterEqualTo
import co.cytero.extenstions.rx2.skipFirst
import co.cytero.extenstions.rx2.subscribeNoErrors

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

interface PlaybackQueueController {

    val currentVideo: Observable<Optional<PlayingVideoEntity>>

    val state: Observable<State>

    fun playPlaylist(
        playlist: PlaylistInfoEntity,
        startPosition: Int
    )

    fun playChannel(
        channel: ChannelInfoEntity,
        startVideoId: VideoId? = null
    )

    fun playVideos(
        videos: List<PlayingVideoEntity>,
        startPosition: Int
    )

    fun loadNextVideo()

    fun loadPrevVideo()

    fun retryCurrentVideo()

    fun stopAllVideos()

    sealed class State {
        object Loading : State()
        object Idle : State()
        data class Success(val data: PlaybackController.VideoViewData) : State()
        // Carries the entity that failed alongside the error, so observers know which item could
        // not be loaded.
        data class Error(
            val error: Throwable,
            val playingEntity: PlayingVideoEntity,
        ) : State()
    }

    class Impl(
        disposable: GlobalDisposable,
        playbacksController: PlaybacksController,
        videoUrlProvider: VideoUrlProvider,
        playbackChannelProvider: PlaybackChannelProvider,
        videoInfoProvider: VideoInfoProvider,
        adsProvider: AdsProvider,
        schedulersSet: SchedulersSet,
    ) : PlaybackQueueController {

        /**
         * A BehaviorSubject so the latest queue stays available to withLatestFrom; next, previous
         * and retry signals sent before any queue exists are dropped.
         */
        private val videoToPlay = BehaviorSubject.create<VideoToPlay>()
        private val channelToPlay = PublishSubject.create<ChannelToPlay>()
        private val playlistToPlay = PublishSubject.create<PlaylistToPlay>()
        private val changeVideoSignal = PublishSubject.create<ChangeVideoDirection>()

        /**
         * distinctUntilChanged relies on data-class equality, so a Reload, which produces an equal
         * copy, does not re-emit here even though the load pipeline below reloads it.
         */
        override val currentVideo: Observable<Optional<PlayingVideoEntity>> = videoToPlay
            .distinctUntilChanged()
            .map(currentVideo())

        /**
         * Starts as Idle; the Idle subscription below skips its first emission so that this
         * default does not stop the player at construction.
         */
        override val state: Subject<State> = BehaviorSubject.createDefault(State.Idle)

        private val toPlayingVideo = currentVideo()

        init {

            // switchMap drops an earlier channel lookup still in flight when another channel is
            // requested.
            disposable += channelToPlay
                .doOnNext { state.onNext(State.Loading) }
                .switchMap(channelToVideo(playbackChannelProvider))
                .subscribeNoErrors(videoToPlay)

            // Like the channel path, a newer playlist request cancels the pending lookup of the
            // previous one.
            disposable += playlistToPlay
                .doOnNext { state.onNext(State.Loading) }
                .switchMapSingle(playlistToVideos(videoInfoProvider))
                .subscribeNoErrors(videoToPlay)

            // Every queue emission is handled, including equal ones, so retries reload; switchMap
            // abandons an unfinished URL or ads load once the queue changes.
            disposable += videoToPlay
                .doOnNext(prepareVideo(playbacksController))
                .map(toPlayingVideo)
                .switchMap { playingEntityOptional ->
                    val playingEntity = playingEntityOptional.toNullable()

                    if (playingEntity != null) {
                        // The URL is fetched first and the ads only after it succeeds; a failure
                        // in either becomes State.Error instead of ending the stream, and Loading
                        // is emitted on each subscribe.
                        videoUrlProvider
                            .getVideoUrlData(playingEntity.video.id)
                            .flatMap { urlData ->
                                adsProvider
                                    .provideAds(playingEntity)
                                    .map { vmapAds -> urlData to vmapAds }
                            }
                            .map<State> { (urlData, vmapAds) ->
                                State.Success(
                                    PlaybackController.VideoViewData(
                                        url = urlData,
                                        playingVideoEntity = playingEntity,
                                        ads = vmapAds.toNullable()
                                    )
                                )
                            }
                            .onErrorReturn { error ->
                                State.Error(
                                    error,
                                    playingEntity
                                )
                            }
                            .doOnSubscribe { state.onNext(State.Loading) }
                            .toObservable()
                    } else {
                        // Reached when the index holds no item, as with the empty queue or after
                        // moving Next past the last video.
                        Observable.just(State.Idle)
                    }
                }
                .subscribeNoErrors(state)

            //at STATE_ENDED
            disposable += playbacksController
                .state
                .distinctUntilChanged()
                .filterEqualTo(PlaybackController.State.Ended)
                .subscribeNoErrors {
                    loadNextVideo()
                }

            // Every Success hands its view data to the player's play.
            disposable += state
                .ofType(State.Success::class.java)
                .subscribeNoErrors(playbacksController.onSuccess())

            // Stopping is moved to the main scheduler.
            disposable += state
                .skipFirst()
                .ofType(State.Idle::class.java)
                .observeOn(schedulersSet.main)
                .subscribeNoErrors(playbacksController.onIdle())

            // Applies each direction to the most recent queue and feeds the result back as the new
            // queue.
            disposable += changeVideoSignal
                .withLatestFrom(videoToPlay, latestVideo())
                .subscribeNoErrors(videoToPlay)

            disposable += playbacksController.clearQueueSignal
                .subscribeNoErrors { stopAllVideos() }
        }

        override fun loadNextVideo() {
            changeVideoSignal.onNext(ChangeVideoDirection.Next)
        }

        override fun loadPrevVideo() {
            changeVideoSignal.onNext(ChangeVideoDirection.Prev)
        }

        override fun retryCurrentVideo() {
            changeVideoSignal.onNext(ChangeVideoDirection.Reload)
        }

        override fun playVideos(
            videos: List<PlayingVideoEntity>,
            startPosition: Int
        ) {
            // startPosition is not checked; an index outside the list simply leads to Idle.
            videoToPlay.onNext(VideoToPlay(videos = videos, position = startPosition))
        }

        override fun playChannel(
            channel: ChannelInfoEntity,
            startVideoId: VideoId?
        ) {
            // If startVideoId is null or not among the channel's videos, indexOfFirst gives -1,
            // which is raised to 0, so playback starts at the first video.
            channelToPlay.onNext(ChannelToPlay(channel, startVideoId))
        }

        override fun playPlaylist(
            playlist: PlaylistInfoEntity,
            startPosition: Int
        ) {
            playlistToPlay.onNext(PlaylistToPlay(playlist, startPosition))
        }

        override fun stopAllVideos() {
            // The empty queue has no item at index 0, so this ends in Idle and the player is
            // stopped.
            videoToPlay.onNext(VideoToPlay.EMPTY)
        }

        /**
         * getOrNull yields null for negative or too-large indexes, giving an empty Optional.
         */
        private fun currentVideo(): (VideoToPlay) -> Optional<PlayingVideoEntity> =
            { it.videos.getOrNull(it.position).toOptional() }

        // A channel that fails to load gives an empty queue.
        private fun channelToVideo(provider: PlaybackChannelProvider): (ChannelToPlay) -> Observable<VideoToPlay> =
            { toPlay ->
                provider.getChannelVideos(toPlay.channel)
                    .map { videos ->
                        VideoToPlay(videos, videos.indexOfFirst { it.video.id == toPlay.startVideoId }.coerceAtLeast(0))
                    }
                    .onErrorReturnItem(VideoToPlay.EMPTY)
                    .toObservable()
            }

        /**
         * A missing video list is treated as empty, and each video is wrapped together with its
         * playlist.
         */
        private fun playlistToVideos(provider: VideoInfoProvider): (PlaylistToPlay) -> Single<VideoToPlay> =
            { toPlay ->
                provider.getPlaylistVideos(toPlay.playlist)
                    .map { videos ->
                        VideoToPlay(
                            videos.toNullable().orEmpty().map { PlayingVideoEntity.Video(it, toPlay.playlist) },
                            toPlay.startPosition
                        )
                    }
                    .onErrorReturnItem(VideoToPlay.EMPTY)
            }

        /**
         * Ignores the queue value; it only signals the player before each load.
         */
        private fun prepareVideo(playbacksController: PlaybacksController): (VideoToPlay) -> Unit =
            { playbacksController.prepare() }

        // Prev stops at the first video; Next past the last one leaves no current video (Idle).
        private fun latestVideo(): (ChangeVideoDirection, VideoToPlay) -> VideoToPlay =
            { direction, toPlay ->
                toPlay.copy(position = (toPlay.position + direction.delta).coerceIn(0, toPlay.videos.size))
            }

        /**
         * Extension so the state subscription can pass the view data straight to this controller.
         */
        private fun PlaybacksController.onSuccess(): (State.Success) -> Unit = { play(it.data) }

        private fun PlaybacksController.onIdle(): (State.Idle) -> Unit = { stop() }

        /**
         * position ranges from 0 to videos.size inclusive once shifted, where size means past the
         * end.
         */
        private data class VideoToPlay(
            val videos: List<PlayingVideoEntity>,
            val position: Int
        ) {

            companion object {
                val EMPTY = VideoToPlay(videos = emptyList(), position = 0)
            }
        }

        private data class ChannelToPlay(
            val channel: ChannelInfoEntity,
            val startVideoId: VideoId?,
        )

        private data class PlaylistToPlay(
            val playlist: PlaylistInfoEntity,
            val startPosition: Int
        )

        /**
         * With three videos at position 2, Next gives 3 (Idle), another Next stays at 3, and Prev
         * then returns to 2; Reload keeps the position and reloads the item.
         */
        private enum class ChangeVideoDirection(val delta: Int) {
            Prev(-1), Next(+1), Reload(0)
        }
    }
}
