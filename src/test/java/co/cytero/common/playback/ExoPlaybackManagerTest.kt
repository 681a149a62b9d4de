/*
 * Robolectric tests that drive ExoPlaybackManager and its real player against the stub API server,
 * moving time forward by idling the main looper. The callback counts requests for the next video
 * and collects load errors. Saved progress is read back from the app's history repository, and
 * playback failures are read from the log. Each manager is started with the callback before init,
 * and a pre-roll gets two seconds of looper time before content is expected to play.
 */
package co.cytero.common.playback

import android.os.Looper.getMainLooper
import android.widget.FrameLayout
import co.cytero.common.data.LoadUrlException
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.CyteroApplication
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.gson.Gson
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExoPlaybackManagerTest {
    private lateinit var server: StubApiServer
    private val app get() = CyteroApplication.getInstance()
    private val gson = Gson()
    private var nexts = 0
    private val errors = mutableListOf<LoadUrlException>()
    private val callback = object : ExoPlaybackManager.Callback {
        override fun onNextVideo() { nexts++ }
        override fun onLoadError(error: LoadUrlException) { errors += error }
    }

    /**
     * Each test gets its own stub server, and the system property points the app's API at it
     * before any manager is built.
     */
    @Before
    fun setUp() { server = StubApiServer.start(0); System.setProperty("cytero.api.url", server.baseUrl()) }

    @After
    fun tearDown() = server.stop()

    /**
     * Gson parses this single-quoted JSON leniently into a channel with ads on and a break at
     * offset 0, so each video opens with a pre-roll; vmap chooses the kind of ad source.
     */
    private fun channel(source: String, vmap: Boolean) = gson.fromJson("{id:'movies',adsConfig:{enabled:true,frequency:[1],offsets:[0],source:{name:'$source',id:'1',vmap:$vmap}}}", Channel::class.java)
    /**
     * Duration defaults to 6000 s, so a seek to 5_999_000 ms lands one second before the end.
     */
    private fun video(uid: String, seconds: Int = 6000) = gson.fromJson("{uid:'$uid',contentDetails:{durationInSec:$seconds}}", VideoItem::class.java)
    private fun idle(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun ready(player: Player) = waitFor { player.playbackState == Player.STATE_READY }
    /**
     * Polls every 20 ms for up to 20 s of wall-clock time, running the main-looper tasks that are
     * due on each pass; the final assert fails the test if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(0) }
        assertTrue(condition())
    }
    /**
     * Takes the player that withPlayer hands to its block; the !! fails if the block has not run
     * by the time withPlayer returns.
     */
    private fun ExoPlaybackManager.player(): SimpleExoPlayer { var p: SimpleExoPlayer? = null; withPlayer { p = it }; return p!! }
    /**
     * Keeps only log messages that contain playback_failed, and returns the part after "video=",
     * for example "p1, group=movies, reason=PRIVATE".
     */
    private fun failures() = ShadowLog.getLogsForTag("powr").map { it.msg }.filter { it.contains("playback_failed") }
        .map { it.substringAfter("video=") }

    @Test
    fun preparesTheUrlPlaysAfterThePreRollAndGoesOnWithProgressSaved() {
        val video = video("m2")
        val manager = ExoPlaybackManager(FrameLayout(app)).apply { start(callback) }
        val player = manager.player()
        manager.init(video, channel("spotx", false), true, null)
        ready(player)
        assertTrue(video.url!!.startsWith(server.baseUrl() + "media/m2.m3u8"))
        assertFalse(player.isPlaying)
        idle(2)
        assertTrue(player.isPlaying)

        // This is one second before the 6000 s end. After two idle seconds, the saved position is
        // the full 6000 s and onNextVideo has fired exactly once.
        player.seekTo(5_999_000)
        idle(2)
        assertEquals(6000L, app.appComponent.historyProgressRepository.getProgressState(video).positionInSec)
        assertEquals(1, nexts)
    }

    @Test
    fun postRollRunsBeforeTheNextVideoAndWithoutAdsContainerPlaybackStartsAtOnce() {
        val manager = ExoPlaybackManager(FrameLayout(app)).apply { start(callback) }
        val player = manager.player()
        // With a vmap source, the end of the content does not call onNextVideo at once. The call
        // comes only after the post-roll's two further seconds, and by then playWhenReady is
        // false.
        manager.init(video("m2"), channel("doubleclick", true), true, null)
        ready(player)
        idle(2)
        player.seekTo(5_999_000)
        idle(1)
        assertEquals(Player.STATE_ENDED, player.playbackState)
        assertEquals(0, nexts)
        idle(2)
        assertFalse(player.playWhenReady)
        assertEquals(1, nexts)
        manager.clear()

        val video = video("m1", 5400)
        val plain = ExoPlaybackManager(null).apply { start(callback) }
        val plainPlayer = plain.player()
        // Without an ads container, playback starts at once. A start of 90_500 ms is saved as 90
        // whole seconds when forcePause is called.
        plain.init(video, channel("spotx", false), true, 90_500)
        ready(plainPlayer)
        assertTrue(plainPlayer.isPlaying)
        plain.forcePause()
        assertEquals(90L, app.appComponent.historyProgressRepository.getProgressState(video).positionInSec)
    }

    @Test
    fun afterAVideoEndsTheNextOnePlaysOnAfterItsPreRoll() {
        val group = channel("spotx", false)
        val manager = ExoPlaybackManager(FrameLayout(app)).apply { start(callback) }
        val player = manager.player()
        // Starting at 5_999_000 ms of 6000 s, four idle seconds cover the pre-roll and the final
        // second, so the video ends and asks for the next one.
        manager.init(video("m2"), group, true, 5_999_000)
        ready(player)
        idle(4)
        assertEquals(1, nexts)
        manager.init(video("m1", 5400), group, false, null)
        ready(player)
        assertFalse(player.isPlaying)
        idle(2)
        assertTrue(player.isPlaying)
    }

    @Test
    fun urlFailuresAndPlayerErrorsAreReportedToAnalytics() {
        val group = channel("spotx", false)
        val manager = ExoPlaybackManager(null).apply { start(callback) }
        // Each init waits for its own error before the next one begins, so the errors and logged
        // failures line up with p1, p3 and p4 in that order.
        listOf("p1", "p3", "p4").forEachIndexed { i, uid ->
            manager.init(video(uid), group, false, null)
            waitFor { errors.size == i + 1 }
        }
        assertEquals(listOf("Bundle", "Geoblocked", "Unplayable"), errors.map { it.javaClass.simpleName })
        assertEquals(listOf("p1, group=movies, reason=PRIVATE", "p3, group=movies, reason=GEOBLOCKING",
            "p4, group=movies, reason=UNPLAYBLE"), failures())

        // This prepare manager returns an rtsp url typed as hls, so the url step succeeds and the
        // failure comes from the player itself; it is logged in the same format.
        val broken = ExoPlaybackManager(null, prepareManager = object : IPrepareManager {
            override fun prepare(videoItem: VideoItem) = Single.just(videoItem.apply { url = "rtsp://x"; urlType = "hls" })
        }).apply { start(callback) }
        broken.init(video("v"), group, false, null)
        idle(0)
        assertEquals("v, group=movies, reason=UNPLAYBLE", failures().last())
    }
}
