/*
 * Tests of PlaybackQueueController.Impl. One test runs the app's real controller against the stub
 * server and the real player. The others build a queue from fakes that record every video handed
 * to play and every stop, use subjects in place of the player's state and the clear-queue signal,
 * and run all schedulers on the calling thread. Because of that, each call's effects can be read
 * right after it returns.
 */
package co.cytero.core.data.playback

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.ChannelId
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.PlaylistInfoEntity
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.playback.PlaybackQueueController.State
import co.cytero.core.data.playback.PlaybackTesting.app
import co.cytero.core.data.playback.PlaybackTesting.awaitSuccess
import co.cytero.core.data.playback.PlaybackTesting.channel
import co.cytero.core.data.playback.PlaybackTesting.idle
import co.cytero.core.data.playback.PlaybackTesting.resetMediaRouter
import co.cytero.core.data.playback.PlaybackTesting.urlData
import co.cytero.core.data.playback.PlaybackTesting.video
import co.cytero.core.data.playback.ads.AdsProvider
import co.cytero.core.data.playback.ads.VmapAds
import co.cytero.core.data.video.UrlData
import co.cytero.core.data.video.VideoUrlProvider
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.stubserver.StubApiServer
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.google.android.exoplayer2.Player
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaybackQueueTest {

    @Test
    fun playsAChannelFromItsStartVideoAndTheNextOneWhenThePlayerEnds() {
        val server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
        resetMediaRouter()
        try {
            app.playbackQueueController.playChannel(channel("movies"), VideoId("m1"))
            val success = awaitSuccess("m1")
            assertTrue(success.data.url.url.value.contains("media/m1.m3u8"))
            assertTrue(success.data.ads is VmapAds.Xml)
            idle()
            val player = app.localPlaybackController.player.player
            assertEquals(Player.STATE_READY, player.playbackState)
            // The content and its two 2 s ad breaks (start, 10 min), then the end moves the queue on.
            idle(TimeUnit.SECONDS.toMillis(5400 + 3))
            assertEquals(Player.STATE_READY, player.playbackState)
            idle(TimeUnit.SECONDS.toMillis(2))
            awaitSuccess("m2")
            idle()
            assertEquals(Player.STATE_READY, player.playbackState)
        } finally {
            server.stop()
            resetMediaRouter()
        }
    }

    /**
     * Tests push into these subjects by hand, in place of the player's state and the clear signal.
     */
    private val playerState = PublishSubject.create<PlaybackController.State>()
    private val clearQueue = PublishSubject.create<Unit>()
    private val played = mutableListOf<String>()
    private var stops = 0
    /**
     * Ids whose next url lookup fails. remove takes the entry out, so only the first lookup fails
     * and a retry succeeds.
     */
    private val failing = mutableSetOf<String>()
    private val abc = listOf(video("a"), video("b"), video("c"))

    private val queue = PlaybackQueueController.Impl(
        GlobalDisposable,
        object : PlaybacksController {
            override val state = playerState
            override val clearQueueSignal = clearQueue
            override fun prepare() = Unit
            override fun play(data: PlaybackController.VideoViewData) {
                played += data.playingVideoEntity.video.id.id
            }
            override fun stop() {
                stops++
            }
        },
        object : VideoUrlProvider {
            override fun getVideoUrlData(videoId: VideoId): Single<UrlData> =
                if (failing.remove(videoId.id)) Single.error(IOException("no url")) else Single.just(urlData(videoId.id))
        },
        object : PlaybackChannelProvider {
            // Ignores the channel it is given and always returns a, b, c.
            override fun getChannelVideos(channel: ChannelInfoEntity) = Single.just(abc)
        },
        object : VideoInfoProvider {
            override fun getPlaylistVideos(playlist: PlaylistInfoEntity): Single<Optional<List<VideoInfoEntity>>> =
                Single.just(Some(abc.map { it.video }))
        },
        object : AdsProvider {
            // The ads url names the video, for example ads/a, so the expected Success can be built
            // in the assert.
            override fun provideAds(playingEntity: PlayingVideoEntity): Single<Optional<VmapAds>> =
                Single.just(Some(VmapAds.Url("ads/" + playingEntity.video.id.id)))
        },
        object : SchedulersSet {
            // Trampoline runs each task at once on the caller, so the state is already updated
            // when a queue call returns.
            override val main = Schedulers.trampoline()
            override val computation = Schedulers.trampoline()
            override val io = Schedulers.trampoline()
        }
    )

    @Test
    fun nextPrevAndEndedStepThroughTheQueueAndPastTheEndItGoesIdle() {
        // Starting at index 1 plays b, and Ended plays c. Going next past the end stops once and
        // leaves the queue Idle with no current video. Previous from there plays c again, then b,
        // then a, and at the start a is played once more.
        queue.playVideos(abc, 1)
        playerState.onNext(PlaybackController.State.Ended)
        queue.loadNextVideo()
        assertEquals(State.Idle, queue.state.blockingFirst())
        assertEquals(None, queue.currentVideo.blockingFirst())
        assertEquals(1, stops)
        queue.loadPrevVideo()
        queue.loadPrevVideo()
        queue.loadPrevVideo()
        queue.loadPrevVideo()
        assertEquals(listOf("b", "c", "c", "b", "a", "a"), played)
        assertEquals(State.Success(PlaybackController.VideoViewData(urlData("a"), abc[0], VmapAds.Url("ads/a"))), queue.state.blockingFirst())
    }

    @Test
    fun aUrlFailureGivesErrorWithTheEntityAndRetryTriesAgain() {
        failing += "b"
        queue.playVideos(abc, 1)
        // b's lookup fails, so play is never called for it, and the state is Error carrying entity
        // b.
        val error = queue.state.blockingFirst() as State.Error
        assertEquals(abc[1], error.playingEntity)
        assertEquals("no url", error.error.message)
        // The retry looks b up again, now without failure, so b is played exactly once.
        queue.retryCurrentVideo()
        assertEquals(listOf("b"), played)
    }

    @Test
    fun channelsStartAtTheirStartVideoPlaylistsAtTheirPositionAndClosingEmptiesTheQueue() {
        val channel = ChannelInfoEntity(ChannelId("c"), "Channel", null)
        // The start video c is found and played, while an unknown start id falls back to the first
        // video, a.
        queue.playChannel(channel, VideoId("c"))
        queue.playChannel(channel, VideoId("unknown"))
        val playlist = PlaylistInfoEntity(ChannelId("p"), "Playlist", emptyList())
        // A playlist starts at its position, here index 1, which is b, and becomes the current
        // video's channel.
        queue.playPlaylist(playlist, 1)
        assertEquals(listOf("c", "a", "b"), played)
        assertEquals(playlist, queue.currentVideo.blockingFirst().toNullable()!!.channel)
        // The clear signal empties the queue: the state goes Idle and stop is called once.
        clearQueue.onNext(Unit)
        assertEquals(State.Idle, queue.state.blockingFirst())
        assertEquals(1, stops)
    }
}
