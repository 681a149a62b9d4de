/*
 * Drives one playback screen per test through the PlaybackScreen helper, opened on a channel and a
 * video id and closed by use, and checks what the viewer sees and what the player does. The tests
 * cover the controls hiding after a tap, fullscreen and back, moving through a channel's videos to
 * an idle queue, and holding the controls while paused or while the time bar is dragged. They also
 * cover the layout during an ad and for a live event, and handing playback to a cast receiver.
 * Conditions go to await as lambdas, and every sleep is followed by a check that the controls are
 * still shown.
 */
package co.cytero.videoapp.ui.viewmodel.playback

import android.content.pm.ActivityInfo
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import co.cytero.core.data.playback.PlaybackQueueController
import co.cytero.core.data.playback.ads.AdsController.AdState
import androidx.mediarouter.media.MediaRouter
import co.cytero.videoapp.R
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {

    @Test
    fun aVideoPlaysWithControlsShownOnATapAndHiddenAfterThreeSeconds() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.contentPlaying() }
        // The tap goes to the player controls view itself; the Pause label then also shows that
        // content is already playing.
        s.click(R.id.view_player_controls)
        assertEquals(VISIBLE, s.controls.visibility)
        assertEquals("Pause", s.view<Button>(R.id.btn_play_pause).text)
        assertEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        // The controls must still show two seconds in, and the await below requires them to go, so
        // the hide delay falls after that mark.
        s.sleep(2000)
        assertEquals(VISIBLE, s.controls.visibility)
        s.await { s.controls.visibility == GONE }

        s.click(R.id.btn_fullscreen)
        // Tapping fullscreen only requests landscape, so the test sets the land qualifier and
        // hands the new configuration to the activity controller, as a real rotation would, before
        // reading the toolbar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        s.controller.configurationChange(s.activity.application.resources.configuration)
        s.idle()
        // In landscape the toolbar carries the title of video m2.
        assertEquals("Night Train", s.view<Toolbar>(R.id.toolbar).title)

        s.activity.onBackPressed()
        s.idle()
        assertTrue(s.activity.isFinishing)
        // Back must finish the activity and leave the player idle, not merely paused.
        assertEquals(Player.STATE_IDLE, s.player.playbackState)
    }

    @Test
    fun anEndedVideoIsFollowedByTheChannelsNextOneAndTheChannelsEndLeavesTheQueueIdle() = PlaybackScreen("movies", "m1").use { s ->
        val queue = s.component.playbackQueueController
        // the channel's ad item (after m2) is left out
        for (id in listOf("m1", "m2")) {
            // Each round waits until content plays and the queue's current video has the expected
            // id, then seeks to one second before the end, so the ending moves the queue from m1
            // to m2.
            s.await { s.contentPlaying() && queue.currentVideo.blockingFirst().toNullable()?.video?.id?.id == id }
            s.player.seekTo(s.player.duration - 1_000)
        }
        // Once m2 ends, no further video follows and the queue state must settle in Idle.
        s.await { queue.state.blockingFirst() == PlaybackQueueController.State.Idle }
    }

    @Test
    fun controlsStayWhilePausedOrWhileTheTimeBarIsHeldAndALetGoSeeks() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.contentPlaying() }
        s.click(R.id.view_player_controls)
        // Pausing clears playWhenReady and turns the button label to Play.
        s.click(R.id.btn_play_pause)
        assertFalse(s.player.playWhenReady)
        assertEquals("Play", s.view<Button>(R.id.btn_play_pause).text)
        // 3.5 seconds is past the point where the first test's controls hide, so controls still
        // shown here prove that a pause holds them.
        s.sleep(3500)
        assertEquals(VISIBLE, s.controls.visibility)
        // Resuming lets the controls hide again on their own.
        s.click(R.id.btn_play_pause)
        assertTrue(s.player.playWhenReady)
        s.await { s.controls.visibility == GONE }

        s.click(R.id.view_player_controls)
        val bar = s.view<SeekBar>(R.id.time_bar)
        // Robolectric's shadow returns the listener the screen set on the bar, so the test can
        // fake a touch start and release without motion events.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        s.sleep(3500)
        assertEquals(VISIBLE, s.controls.visibility)
        // Progress is in milliseconds, as the position check reads it; the one-second window below
        // allows for playback moving on between the seek and the check.
        bar.progress = 600_000
        listener.onStopTrackingTouch(bar)
        assertTrue(s.player.currentPosition in 600_000 until 601_000)
        // After the release the controls must hide again.
        s.await { s.controls.visibility == GONE }
    }

    @Test
    fun aPlayingAdRemovesTheTimeBarUntilItEnds() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.adState() == AdState.Playing }
        // During the ad the time bar may be gone or invisible, so only not-visible is checked;
        // rewind and the position label must be gone, while play/pause stays.
        assertNotEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        assertEquals(GONE, s.view<Button>(R.id.btn_rewind).visibility)
        assertEquals(GONE, s.view<View>(R.id.position_label).visibility)
        assertEquals(VISIBLE, s.view<Button>(R.id.btn_play_pause).visibility)
        // Once the ad ends, the seeking controls come back.
        s.await { s.adState() == AdState.Idle }
        assertEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        assertEquals(VISIBLE, s.view<Button>(R.id.btn_forward).visibility)
    }

    @Test
    fun aLiveEventShowsTheLiveBarAndNoSeeking() = PlaybackScreen("live", "l1").use { s ->
        s.await { s.contentPlaying() }
        // Live event l1 shows the live bar in place of the time bar, with no rewind and no
        // play/pause.
        assertEquals(VISIBLE, s.view<View>(R.id.live_bar).visibility)
        assertNotEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        assertEquals(GONE, s.view<Button>(R.id.btn_rewind).visibility)
        assertEquals(GONE, s.view<Button>(R.id.btn_play_pause).visibility)
    }

    @Test
    fun castingShowsThePreviewAndTheRemoteControlsDriveTheReceiver() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.contentPlaying() }
        // Selecting the route named Cast receiver starts the cast session; if no route has that
        // name, first throws NoSuchElementException.
        MediaRouter.getInstance(s.activity).routes.first { it.name == "Cast receiver" }.select()
        // This is read on each call because the session exists only after the route is selected.
        val receiver = { CastContext.getSharedInstance(s.activity).sessionManager.currentCastSession?.remoteMediaClient }
        // The wait needs both the receiver playing and the local button reading Pause, so the
        // screen has taken on the remote state.
        s.await { receiver()?.playerState == MediaStatus.PLAYER_STATE_PLAYING && s.view<Button>(R.id.btn_play_pause).text == "Pause" }
        assertEquals(VISIBLE, s.view<View>(R.id.video_preview).visibility)
        // The local player view turns invisible, not gone, while the preview shows.
        assertEquals(INVISIBLE, s.view<View>(R.id.player_view).visibility)
        assertEquals(VISIBLE, s.controls.visibility)
        // The local button now drives the receiver, and the receiver's state is checked right
        // after the click with no wait.
        s.click(R.id.btn_play_pause)
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver()?.playerState)
    }
}
