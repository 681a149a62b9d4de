/*
 * Robolectric tests of how server models turn into entities and survive parceling, and of how
 * AdsSource and ApplicationSettings read their inputs. Server data comes from the stub server
 * through the app's data repository and VideoInfoListMapper. The other tests build their models
 * from JSON strings with Gson or JsonParser.
 */
package co.cytero.core.data.entity

import android.os.Parcel
import co.cytero.ApplicationConfig
import co.cytero.ApplicationSettings as BuildSettings
import co.cytero.core.CoreApplication
import co.cytero.core.api.model.AdsSource
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.api.model.VideoItemAdsConfig
import co.cytero.core.data.playback.VideoInfoListMapper
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.util.ApplicationSettings
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.powr.core.data.entity.playback.ads.VideoAdsInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataMappingTest {

    private val app get() = CyteroApplication.getInstance().appComponent

    @Test
    fun channelVideosFromTheServerMapToEntitiesWithoutAds() {
        val server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
        // The server is stopped in finally, so it is shut down even when an assert fails.
        try {
            val videos = app.dataRepository.onChannelItemsLoaded(Channel("movies", "Movies", "movies"))
                .timeout(20, TimeUnit.SECONDS).blockingFirst()

            val entities = VideoInfoListMapper().apply(videos).toNullable()!!

            assertEquals(listOf("m1", "m2"), entities.map { it.id.id })
            val m1 = entities[0]
            assertEquals("The Long Road", m1.title)
            assertEquals(5400L, m1.duration)
            // Ad offsets come through as floats, here 0 and 600.
            assertEquals(listOf(0f, 600f), m1.adsInfo.adsConfig?.adsOverride?.offsets)
            assertEquals(VideoAdsInfo("drama", "ext-m1", m1.adsInfo.adsConfig, 5400), m1.adsInfo)
            // Asking for width 200 resolves to the 320 image variant.
            assertEquals(server.baseUrl() + "images/m1-320.jpg", m1.thumbnail?.getUrl(200))
        } finally {
            server.stop()
        }
    }

    @Test
    fun missingTitleAndDurationGetDefaultsButAdsInfoKeepsNull() {
        // Only uid is set, so the entity falls back to an empty title and a duration of 0, while
        // adsInfo keeps its duration null rather than 0.
        val entity = Gson().fromJson("""{"uid":"x"}""", VideoItem::class.java).toVideoInfoEntity()

        assertEquals("", entity.title)
        assertEquals(0L, entity.duration)
        assertNull(entity.adsInfo.duration)
        // An empty list maps to an empty list inside a present Optional, not to an absent one.
        assertTrue(VideoInfoListMapper().apply(emptyList()).toNullable()!!.isEmpty())
    }

    private fun roundTrip(info: VideoAdsInfo): VideoAdsInfo {
        val parcel = Parcel.obtain()
        info.writeToParcel(parcel, 0)
        // Rewinds to where writeToParcel began so the read sees the written fields; the parcel is
        // recycled after reading.
        parcel.setDataPosition(0)
        return VideoAdsInfo.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun videoAdsInfoSurvivesAParcelWithAndWithoutDuration() {
        val config = Gson().fromJson("""{"adsOverride":{"offsets":[5.0]}}""", VideoItemAdsConfig::class.java)

        // A duration of 0 must come back as 0 and not null, and an all-null info must come back
        // equal, so a present zero stays distinct from an absent value.
        val full = roundTrip(VideoAdsInfo("news", "ext", config, 0))
        assertEquals(0, full.duration)
        assertEquals(listOf(5f), full.adsConfig?.adsOverride?.offsets)
        assertEquals(VideoAdsInfo(null, null, null, null), roundTrip(VideoAdsInfo(null, null, null, null)))
    }

    @Test
    fun adsSourceFromJsonNeedsNameAndIdAndDefaultsTheRest() {
        // With only name and id given, the source counts as VAST, and both sz and extras are null.
        val minimal = AdsSource(JsonParser.parseString("""{"name":"spotx","id":"1"}""").asJsonObject)
        assertTrue(minimal.isVast)
        assertNull(minimal.doubleClickSz)
        assertNull(minimal.extraParams)

        val full = AdsSource(JsonParser.parseString(
            """{"name":"doubleclick","id":"2","vmap":true,"sz":"640x480","extras":{"k":"v"}}""").asJsonObject)
        assertTrue(full.isVmap && !full.isVast)
        assertEquals("640x480", full.doubleClickSz)
        assertEquals(mapOf("k" to "v"), full.extraParams)

        // Leaving out either name or id makes the constructor throw NullPointerException.
        for (json in listOf("""{"id":"1"}""", """{"name":"spotx"}""")) {
            val failed = runCatching { AdsSource(JsonParser.parseString(json).asJsonObject) }
            assertTrue(failed.exceptionOrNull() is NullPointerException)
        }
    }

    @Test
    fun applicationSettingsFromBuildConfigFollowLaterConfigOnlyThroughGetters() {
        val settings = ApplicationSettings.Impl(CyteroApplication.getInstance())
        assertEquals("com.exampletv", settings.appId)
        assertEquals("8.3.2", settings.versionName)
        assertEquals("https://watch.exampletv.example", settings.appWebDomain)
        assertEquals(false, settings.playbackV2)
        assertEquals(true, settings.playbackV2ForLiveEvents)

        val original = CoreApplication.config
        try {
            // Once the config is swapped, both playback flags follow it while appId keeps its
            // first value. So the flags are read on each get, and appId only once, at
            // construction.
            CoreApplication.config = ApplicationConfig("other.app", "9", 9, "", "", "", "", "", "", false, "", "", "",
                BuildSettings(false, false, false, false, false, false, false, false, false, false, false, 0,
                    BuildSettings.Appearance.Cytero, true, false))
            assertEquals(true, settings.playbackV2)
            assertEquals(false, settings.playbackV2ForLiveEvents)
            assertEquals("com.exampletv", settings.appId)
        } finally {
            // Restores the original config so later tests see the build values.
            CoreApplication.config = original
        }
    }
}
