/*
 * Tests CyteroChromecastPlayer on a cast session made by selecting a Robolectric media route that
 * matches the cast context's selector. The channel's JSON carries an ads config, which is set as
 * the group config so that the cast media includes a VMAP. connector reports a 1280 by 720
 * surface. The tests cover loading with ads, the init-position seek, pause and resume timing, and
 * doing nothing without a session. They also cover handing playback between the phone player and
 * the receiver on PhoneScreen.
 */
package co.cytero.videoapp.playback.chromecast

import android.content.Context
import android.os.Looper.getMainLooper
import androidx.mediarouter.media.MediaRouter
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.PhoneScreen
import co.cytero.videoapp.R
import co.cytero.videoapp.ads.IAdsPlayerConnector
import co.cytero.videoapp.playback.VideoPlayerActivity
import co.cytero.videoapp.util.PlaybackState
import com.google.android.gms.cast.framework.CastContext
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CyteroChromecastPlayerTest {
    private val app get() = CyteroApplication.getInstance()
    private val channel = Gson().fromJson("{id:'movies',adsConfig:{enabled:true,frequency:[1],offsets:[0],source:{name:'spotx',id:'1'}}}", Channel::class.java)
    /**
     * The url is set after parsing and becomes the contentId the receiver gets.
     */
    private val video = Gson().fromJson("{uid:'m2',title:'Night Train'}", VideoItem::class.java).apply { url = "http://127.0.0.1/m2.m3u8" }
    private val connector = object : IAdsPlayerConnector {
        override val currentPosition = 0L
        override val duration = 0L
        override fun getSurfaceWidth() = 1280
        override fun getSurfaceHeight() = 720
    }

    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun session(): CastSession {
        // The framework router's state is reset between tests; a new instance sets it up again.
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        val cast = CastContext.getSharedInstance(app)
        idle()
        // Selecting the first matching route starts a cast session; idling lets the session
        // manager report it.
        MediaRouter.getInstance(app).routes.first { it.matchesSelector(cast.mergedSelector) }.select()
        idle()
        return cast.sessionManager.currentCastSession!!
    }

    @Test
    fun castsTheVideoWithItsAdsAndFollowsTheReceiver() {
        val session = session()
        val player = CyteroChromecastPlayer(session)
        // The init position is held until seekToInitPosition is called.
        player.setInitPosition(30_000)
        app.appComponent.adsManager.setVideosGroupAdsConfig(channel.adsConfig, false)

        player.start(video, channel, connector)
        idle()
        val info = session.remoteMediaClient!!.mediaInfo
        assertEquals(video.url, info.contentId)
        // The VMAP string goes with the media as custom data and carries the connector's surface
        // size.
        assertTrue(info.customData.getString("vmapString").contains("player_width=1280"))
        assertEquals(PlaybackState.PLAYING, player.playbackState)

        // The first call moves to 30000; after the seek to 5000, a second call leaves the position
        // at 5000.
        player.seekToInitPosition()
        assertEquals(30_000, player.currentPosition)
        player.seekTo(5_000)
        player.seekToInitPosition()
        assertEquals(5_000, player.currentPosition)

        // Three seconds paused add nothing, and one second playing after the resume takes 5000 to
        // 6000.
        player.togglePlayback()
        idle(3_000)
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        player.togglePlayback()
        idle(1_000)
        assertEquals(6_000, player.currentPosition)
        player.stop()
        assertEquals(PlaybackState.IDLE, player.playbackState)
    }

    @Test
    fun withoutSessionOrAfterItEndsEveryControlDoesNothing() {
        // A null session is accepted; every control then does nothing and the player reports IDLE.
        val none = CyteroChromecastPlayer(null)
        none.togglePlayback()
        assertFalse(none.isAlive)
        assertEquals(PlaybackState.IDLE, none.playbackState)

        val player = CyteroChromecastPlayer(session())
        player.start(video, channel, connector)
        idle()
        assertTrue(player.isPlaying)
        // Unselecting the route ends the session; the player then reports that it is not alive and
        // ignores the toggle.
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        idle()
        player.togglePlayback()
        assertFalse(player.isAlive)
        assertEquals(PlaybackState.IDLE, player.playbackState)
    }

    @Test
    fun castingDuringLocalPlaybackGoesOnFromTheLocalPositionAndBackFromTheReceivers() = PhoneScreen().use { s ->
        s.row("News").performClick()
        s.row("News bulletin 1").performClick()
        val screen = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(s.activity).nextStartedActivity).setup()
        val local = screen.get().findViewById<PlayerView>(R.id.vp_player_view).player
        s.await { local.playbackState == Player.STATE_READY }
        // Twelve seconds of local playback give the position to hand over.
        idle(12_000)
        val position = local.currentPosition

        val remote = session().remoteMediaClient!!
        // Pausing and resuming the screen makes it pick up the session and cast from the local
        // position; after the route ends, the same step returns playback to the phone.
        screen.pause().resume()
        s.await { remote.playerState == MediaStatus.PLAYER_STATE_PLAYING }
        idle()
        // The receiver must start exactly where local playback stopped.
        assertEquals(position, remote.approximateStreamPosition)
        idle(5_000)
        // Five seconds on the receiver, then unselect. For example, a local position of 12345 plus
        // 5000 is 17345, which is rounded down to 17000.
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        idle()
        screen.pause().resume()
        // The receiver's position, in the whole seconds the history keeps.
        s.await { local.currentPosition == (position + 5_000) / 1000 * 1000 }
    }
}
