/*
 * Casts through Robolectric's cast framework against a stub API server. Each test first creates
 * the remote playback controller, then connects by selecting the receiver route. One test checks
 * that playback queued during a session goes to the receiver with its VMAP and that local playback
 * turns off. The other drives RemoteVideoPlayer directly: loading with and without ads, status and
 * progress reporting, and pause, seek, resume and stop. Selecting the default route ends the
 * session, and the remote player goes back to None.
 */
package co.cytero.core.data.playback.cast.chromecast

import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.playback.PlaybackController
import co.cytero.core.data.playback.PlaybackTesting.app
import co.cytero.core.data.playback.PlaybackTesting.awaitSuccess
import co.cytero.core.data.playback.PlaybackTesting.channel
import co.cytero.core.data.playback.PlaybackTesting.idle
import co.cytero.core.data.playback.PlaybackTesting.resetMediaRouter
import co.cytero.core.data.playback.PlaybackTesting.urlData
import co.cytero.core.data.playback.PlaybackTesting.video
import co.cytero.core.data.playback.ads.VmapAds
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import co.cytero.core.data.playback.player.RemoteVideoPlayer.Status
import co.cytero.stubserver.StubApiServer
import com.gojuno.koptional.None
import com.gojuno.koptional.Some
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import androidx.mediarouter.media.MediaRouter
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastingTest {
    /**
     * A fresh server per test, so state on the server does not carry over between tests.
     */
    private lateinit var server: StubApiServer

    @Before
    fun setUp() {
        server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
        resetMediaRouter()
    }

    @After
    fun tearDown() {
        server.stop()
        resetMediaRouter()
    }

    /** Selects the receiver's route as the cast button's chooser does. */
    private fun connect(): RemoteMediaClient {
        val cast = CastContext.getSharedInstance(app.application)
        // Lets route discovery run before looking for the receiver's route.
        idle()
        // The receiver is the first route that matches the cast context's merged selector; first
        // throws if none has appeared yet.
        MediaRouter.getInstance(app.application).routes.first { it.matchesSelector(cast.mergedSelector) }.select()
        // Gives the session time to connect, so currentCastSession is set when it is read.
        idle(1000)
        return cast.sessionManager.currentCastSession.remoteMediaClient
    }

    /**
     * Throws a ClassCastException instead of returning null when no session is connected.
     */
    private fun remotePlayer(): RemoteVideoPlayer =
        (app.remotePlaybackController.remoteVideoPlayer.blockingFirst() as Some).value

    @Test
    fun queueCastsTheVideoWithItsAdsWhileASessionIsConnected() {
        // Only reads the property, so the controller exists and observes the session before
        // connect() starts it.
        app.remotePlaybackController
        val client = connect()
        app.playbackQueueController.playChannel(channel("movies"), VideoId("m1"))
        awaitSuccess("m1")
        idle()

        assertTrue(client.mediaInfo.contentId.contains("media/m1.m3u8"))
        val vmap = client.mediaInfo.customData.getString("vmapString")
        // Movies ads are built into a VMAP string and sent in customData under vmapString, with
        // the [CB] token filled.
        assertTrue(vmap, vmap.contains("timeOffset=\"start\"") && vmap.contains("timeOffset=\"00:10:00.000\""))
        assertTrue(vmap.contains("iu=/1234/movies") && !vmap.contains("[CB]"))
        assertEquals(Status.Playing, remotePlayer().status.blockingFirst())
        assertFalse(app.localPlaybackController.isEnabled().blockingFirst())
    }

    @Test
    fun remotePlayerLoadsReportsStatusAndProgressAndPassesControls() {
        app.remotePlaybackController
        assertEquals(None, app.remotePlaybackController.remoteVideoPlayer.blockingFirst())
        val client = connect()
        val player = remotePlayer()
        // Equality with a fresh RemoteVideoPlayerChomecast over the same client shows that the
        // player wraps exactly that client.
        assertEquals(RemoteVideoPlayerChomecast(client), player)
        val statuses = player.status.test()

        // A VmapAds.Url goes to the receiver as vmapURL; playback starts at 5000 ms.
        player.startPlayVideo(PlaybackController.VideoViewData(urlData("m2"), video("m2"), VmapAds.Url("http://ads/vmap")), 5000)
        assertEquals("http://ads/vmap", client.mediaInfo.customData.getString("vmapURL"))
        assertEquals("hls", client.mediaInfo.contentType)
        idle()
        val progress = player.progress.test()
        idle(2000)
        // 5000 ms start plus 2000 ms of playing gives 7000.
        assertEquals(7000L, progress.values().last().position)
        player.pause()
        idle(1000)
        player.seekTo(60000)
        assertEquals(60000L, client.approximateStreamPosition)
        idle()
        player.resume()
        player.stop()
        progress.dispose()
        // Paused appears twice in a row, so repeated statuses are not filtered out before they
        // reach subscribers.
        statuses.assertValues(Status.Idle, Status.Buffering, Status.Playing, Status.Paused, Status.Paused, Status.Playing, Status.Idle)

        player.startPlayVideo(PlaybackController.VideoViewData(urlData("m2"), video("m2"), null), 0)
        // With no ads, customData carries no keys at all.
        assertEquals(0, client.mediaInfo.customData.length())

        MediaRouter.getInstance(app.application).defaultRoute.select()
        idle()
        assertEquals(None, app.remotePlaybackController.remoteVideoPlayer.blockingFirst())
    }
}
