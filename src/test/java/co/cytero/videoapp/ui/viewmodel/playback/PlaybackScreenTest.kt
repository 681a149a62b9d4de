package co.cytero.videoapp.ui.viewmodel.playback

import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.SeekBar
import co.cytero.core.data.playback.ads.AdsController.AdState
import co.cytero.videoapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {

    @Test
    fun aVideoPlaysWithControlsShownOnATapAndHiddenAfterThreeSeconds() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.contentPlaying() }
        s.click(R.id.view_player_controls)
        assertEquals(VISIBLE, s.controls.visibility)
        assertEquals("Pause", s.view<Button>(R.id.btn_play_pause).text)
        assertEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        s.pass(2)
        assertEquals(VISIBLE, s.controls.visibility)
        s.pass(1)
        assertEquals(GONE, s.controls.visibility)

        s.activity.onBackPressed()
        assertTrue(s.activity.isFinishing)
        s.await { !s.player.playWhenReady }
    }

    @Test
    fun controlsStayWhilePausedOrWhileTheTimeBarIsHeldAndALetGoSeeks() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.contentPlaying() }
        s.click(R.id.view_player_controls)
        s.click(R.id.btn_play_pause)
        assertFalse(s.player.playWhenReady)
        assertEquals("Play", s.view<Button>(R.id.btn_play_pause).text)
        s.pass(5)
        assertEquals(VISIBLE, s.controls.visibility)
        s.click(R.id.btn_play_pause)
        assertTrue(s.player.playWhenReady)
        s.pass(3)
        assertEquals(GONE, s.controls.visibility)

        s.click(R.id.view_player_controls)
        val bar = s.view<SeekBar>(R.id.time_bar)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        s.pass(5)
        assertEquals(VISIBLE, s.controls.visibility)
        bar.progress = 600_000
        listener.onStopTrackingTouch(bar)
        assertTrue(s.player.currentPosition in 600_000 until 601_000)
        s.pass(3)
        assertEquals(GONE, s.controls.visibility)
    }

    @Test
    fun aPlayingAdRemovesTheTimeBarUntilItEnds() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.adState() == AdState.Playing }
        assertNotEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        assertEquals(GONE, s.view<Button>(R.id.btn_rewind).visibility)
        assertEquals(GONE, s.view<Button>(R.id.position_label).visibility)
        assertEquals(VISIBLE, s.view<Button>(R.id.btn_play_pause).visibility)
        s.await { s.adState() == AdState.Idle }
        assertEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        assertEquals(VISIBLE, s.view<Button>(R.id.btn_forward).visibility)
    }

    @Test
    fun aLiveEventShowsTheLiveBarAndNoSeeking() = PlaybackScreen("live", "l1").use { s ->
        s.await { s.contentPlaying() }
        assertEquals(VISIBLE, s.view<Button>(R.id.live_bar).visibility)
        assertNotEquals(VISIBLE, s.view<SeekBar>(R.id.time_bar).visibility)
        assertEquals(GONE, s.view<Button>(R.id.btn_rewind).visibility)
        assertEquals(GONE, s.view<Button>(R.id.btn_play_pause).visibility)
    }
}
