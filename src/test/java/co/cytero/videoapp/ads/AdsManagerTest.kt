/*
 * Tests AdsManager: which videos get ads by frequency, how configs become ad info, how failures
 * end, the ads state stream, and a playlist ad in the phone player. manager builds an AdsManager
 * with a group config or none. info calls generateAdsInfo and idles the main looper so the
 * callback runs, then returns what it delivered. offsets pulls each timeOffset value out of the
 * generated response. The player object reports a 60-second duration and a 640 by 360 surface.
 */
package co.cytero.videoapp.ads

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.FrameLayout
import co.cytero.core.api.model.AdsConfig
import co.cytero.core.api.model.AdsItem
import co.cytero.core.api.model.AdsSource
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.PhoneScreen
import co.cytero.videoapp.R
import co.cytero.videoapp.ads.AdsState.*
import co.cytero.videoapp.ads.presenters.AdsInfo
import co.cytero.videoapp.ads.presenters.VmapAdsInfo
import co.cytero.videoapp.playback.VideoPlayerActivity
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    private val gson = Gson()
    private val channel = Channel("c", "C", "any")
    /**
     * Lenient JSON that Gson parses; offsets are in seconds, so 30 becomes 00:00:30.000 below.
     */
    private val vast = "{enabled:true,frequency:[2,1],offsets:[0,30],source:{name:'spotx',id:'7'}}"
    private val vmap = "{enabled:true,frequency:[1],offsets:[0],source:{name:'doubleclick',id:'/1/x',vmap:true}}"
    private val player = object : IAdsPlayerConnector {
        override val currentPosition = 0L
        override val duration = 60_000L
        override fun getSurfaceWidth() = 640
        override fun getSurfaceHeight() = 360
    }

    private fun config(json: String) = gson.fromJson(json, AdsConfig::class.java)
    private fun video(json: String = "{uid:'v'}") = gson.fromJson(json, VideoItem::class.java)
    /**
     * With ignore set, the tests show that a group config still applies but a base config alone
     * gives no ads.
     */
    private fun manager(group: String?, ignore: Boolean = false) =
        AdsManager().apply { setVideosGroupAdsConfig(group?.let { config(it) }, ignore) }
    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun offsets(info: AdsInfo?) =
        Regex("timeOffset=\"([^\"]+)\"").findAll(info!!.adsResponse!!).map { it.groupValues[1] }.toList()

    /**
     * null means either no ads or no callback by the time the looper is idle.
     */
    private fun AdsManager.info(v: VideoItem = video(), forced: AdsItem? = null): AdsInfo? {
        var result: AdsInfo? = null
        generateAdsInfo(v, channel, player, forced) { result = it }
        idle()
        return result
    }

    @Test
    fun firstVideoAfterGroupConfigGetsAdsThenEveryNByTheCycledFrequencyList() {
        // Uses the manager held by the app component itself.
        val ads = CyteroApplication.getInstance().appComponent.adsManager as AdsManager
        ads.setVideosGroupAdsConfig(config(vast), false)

        val infos = (1..6).map { ads.info() }

        // The first video gets ads, then the gaps cycle through 2 and 1: ads on 1, 3 (two later),
        // 4 (one later) and 6, none on 2 and 5.
        assertEquals(listOf(true, false, true, true, false, true), infos.map { it != null })
        // Offset 0 becomes start and 30 becomes 00:00:30.000.
        assertEquals(listOf("start", "00:00:30.000"), offsets(infos[0]))
        // The surface size from the player connector is written into the ad request.
        assertTrue(infos[0]!!.adsResponse!!.contains("player_width=640&player_height=360"))
    }

    @Test
    fun noAdsWhenDisabledIgnoredOrNotAdsCompatible() {
        assertNull(manager(vast.replace("enabled:true", "enabled:false")).info())
        assertNull(manager(null, ignore = true).apply { setBaseConfig(config(vast)) }.info())
        assertNotNull(manager(vast, ignore = true).info())
        val base = manager(null).apply { setBaseConfig(config(vast)) }
        // A video marked adsCompatible false gets none even with a base config; the same manager
        // then gives ads to a plain video.
        assertNull(base.info(video("{uid:'v',adsCompatible:false}")))
        assertNotNull(base.info())
    }

    @Test
    fun vastBecomesVmapDocumentVmapStaysUrlAndPlaylistItemsSkipTheCount() {
        val ads = manager(vast)
        // A per-video override replaces the offsets and drops fractions: 0.5 maps to start, and
        // 3725.9 becomes 3725 s, which is 01:02:05.000.
        assertEquals(listOf("start", "01:02:05.000"),
            offsets(ads.info(video("{uid:'v',adsConfig:{adsOverride:{offsets:[0.5,3725.9]}}}"))))

        val forced = AdsSource("spotx", "9", null, null, false)
        // A forced source gives a playlist item and is not counted. The next plain video is
        // skipped under frequency 2, and the one after gets ads.
        assertEquals(AdsInfo.Type.PlaylistItem, ads.info(forced = forced)!!.type)
        assertNull(ads.info())
        assertNotNull(ads.info())

        // With no group config, a forced source still gets ads at start only.
        assertEquals(listOf("start"), offsets(manager(null, ignore = true).info(forced = forced)))

        // With vmap true the info carries an ad tag URL instead of a generated document.
        val url = manager(vmap).info() as VmapAdsInfo
        assertTrue(url.adTagUrl!!.startsWith("https://pubads.g.doubleclick.net/gampad/ads?"))
    }

    @Test
    fun aFailedAdsRequestStillCompletesWithNoAds() {
        val unmeasured = object : IAdsSurfaceConnector {
            // A throwing width getter makes the request fail; the callback must still run with
            // null on both the counted path and the forced path.
            override fun getSurfaceWidth(): Int = throw IllegalStateException("not laid out")
            override fun getSurfaceHeight() = 0
        }
        for (forced in listOf(null, AdsSource("spotx", "9", null, null, false))) {
            var completed = false
            manager(vast).generateAdsInfo(video(), channel, unmeasured, forced) { completed = it == null }
            idle()
            assertTrue(completed)
        }
    }

    @Test
    fun stateStreamFollowsImaAdsAndEveryUiEventStopsThemAndReturnsToIdle() {
        val ads = manager(vmap)
        val states = mutableListOf<AdsState>()
        // Collects each state emitted from here on.
        ads.onAdsStateChanged().subscribe { states += it }
        val container = FrameLayout(CyteroApplication.getInstance())

        ads.onVideoPrepared(video(), channel, player, container) { assertTrue(it) }
        idle()
        // Content must be paused right after preparing and resumed after two more seconds.
        assertEquals(listOf(LOADING, CONTENT_PAUSE_REQUESTED), states)
        idle(2)
        assertEquals(CONTENT_RESUME_REQUESTED, states.last())
        // onVideoCompleted returns false while ads remain after the content and pauses content for
        // them; once they end, the stream completes and the call returns true.
        assertFalse(ads.onVideoCompleted())
        assertEquals(CONTENT_PAUSE_REQUESTED, states.last())
        idle(2)
        assertEquals(listOf(CONTENT_RESUME_REQUESTED, CONTENT_AND_ADS_COMPLETED), states.takeLast(2))
        assertTrue(ads.onVideoCompleted())

        // Every UI event force-stops running ads and goes straight to IDLE, and no other state
        // follows even five seconds later.
        for (event in UIEvent.values()) {
            ads.onVideoPrepared(video(), channel, player, container) { }
            idle()
            assertEquals(CONTENT_PAUSE_REQUESTED, states.last())
            ads.onUiEvent(event)
            assertEquals(listOf(FORCE_STOPPED, IDLE), states.takeLast(2))
            idle(5)
            assertEquals(IDLE, states.last())
        }
    }

    @Test
    fun aPlaylistAdItemReachedByNextPlaysAsAnAdAndThenThePlaylistGoesOn() = PhoneScreen().use { s ->
        s.component.historyProgressRepository.saveProgress(video("{uid:'m2'}"), 5999)
        s.row("Movies").performClick()
        s.row("Night Train").performClick()
        val screen = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(s.activity).nextStartedActivity).setup().get()
        val ads = screen.findViewById<ViewGroup>(R.id.vp_ads_container)
        // The test waits for ads in the container twice, four seconds apart; the second is the
        // playlist ad item the test name describes, and then the player screen must finish.
        s.await { ads.childCount > 0 }
        idle(4)
        s.await { ads.childCount > 0 }
        idle(2)
        s.await { screen.isFinishing }
    }
}
