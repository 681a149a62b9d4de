/*
 * Exercises ad selection and playback against a stub API server. AdsProvider turns a video's ad
 * config into one of two results: a built VMAP document (VmapAds.Xml) for VAST sources, or a VMAP
 * tag URL (VmapAds.Url), with the bracketed placeholders filled. VmapXmlBuilderImpl's offset
 * formatting is checked directly. AdsProviderImpl is wired to a recording placeholder processor
 * and a mutable site config so its fallbacks can be driven. The IMA event and error adapters are
 * fed every IMA type. The first test also runs the real local player through a pre-roll and a
 * mid-roll at ten minutes while watching AdsController's state and tap streams.
 */
package co.cytero.core.data.playback.ads

import android.net.Uri
import android.webkit.WebSettings
import co.cytero.core.api.model.Consumer
import co.cytero.core.api.model.VideoItemAdsConfig
import co.cytero.core.data.ConsumerProvider
import co.cytero.core.data.entity.ChannelId
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.PlaylistInfoEntity
import co.cytero.core.data.entity.SeriesId
import co.cytero.core.data.entity.SeriesInfoEntity
import co.cytero.core.data.playback.PlaybackTesting.adsConfig
import co.cytero.core.data.playback.PlaybackTesting.app
import co.cytero.core.data.playback.PlaybackTesting.awaitSuccess
import co.cytero.core.data.playback.PlaybackTesting.channel
import co.cytero.core.data.playback.PlaybackTesting.idle
import co.cytero.core.data.playback.PlaybackTesting.resetMediaRouter
import co.cytero.core.data.playback.PlaybackTesting.video
import co.cytero.core.data.playback.ads.AdsController.AdState
import co.cytero.core.data.playback.ads.events.AdError
import co.cytero.core.data.playback.ads.events.AdErrorSource
import co.cytero.core.data.playback.ads.events.AdEvent
import co.cytero.core.data.playback.ads.events.AdEventSource
import co.cytero.core.data.playback.toPlayingVideoEntity
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.ads.url.AdsUrlBuilderFactory
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.Observable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.powr.core.data.playback.url.UrlPlaceholder
import tv.powr.core.data.playback.url.UrlPlaceholdersProcessor
import com.google.ads.interactivemedia.v3.api.AdError as ImaAdError
import com.google.ads.interactivemedia.v3.api.AdEvent as ImaAdEvent

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Matches any leftover placeholder token such as [CB] or [TITLE]; a match in a built URL or
     * document means a placeholder was not replaced.
     */
    private val placeholder = Regex("\\[[A-Z_]+]")

    @Test
    fun vastSourcesGetABuiltVmapVmapSourcesTheirUrlAndTheLocalPlayerPlaysEachBreak() {
        val server = StubApiServer.start(0)
        // The app reads this property to find its API, so it must be set before the first request
        // goes out.
        System.setProperty("cytero.api.url", server.baseUrl())
        // Reset before and after, so one test's selected route does not carry into the next.
        resetMediaRouter()
        try {
            val videos = app.api.getChannelVideos("movies", 0).blockingGet()
            val m1 = videos.first { it.uid == "m1" }.toPlayingVideoEntity(channel("movies"))
            // Movies uses a VAST source, so the provider builds the VMAP itself: one start break,
            // one break at 600 s, and the VAST tag inside with no tokens left.
            val xml = (app.adsProvider.provideAds(m1).blockingGet() as Some).value as VmapAds.Xml
            assertTrue(xml.xml, xml.xml.contains("timeOffset=\"start\"") && xml.xml.contains("timeOffset=\"00:10:00.000\""))
            assertTrue(xml.xml.contains("iu=/1234/movies&sz=640x480&output=vast") && !placeholder.containsMatchIn(xml.xml))
            val n1 = app.api.getChannelVideos("news", 0).blockingGet().first().toPlayingVideoEntity(channel("news"))
            // The news channel's source is a VMAP source, so the result is a URL and not a built
            // document; the trailing &cust=app must survive placeholder filling.
            val url = ((app.adsProvider.provideAds(n1).blockingGet() as Some).value as VmapAds.Url).url
            assertTrue(url, url.contains("iu=/1234/site") && url.contains("output=vmap") && url.endsWith("&cust=app"))
            assertFalse(placeholder.containsMatchIn(url))
            // Extras become query parameters whose values are placeholders: [TITLE] takes the
            // video title and [UA] takes the WebView user agent.
            val extras = adsConfig("""{"enabled":true,"source":{"name":"freewheel","id":"net","vmap":true,"extras":{"t":"[TITLE]","ua":"[UA]"}}}""")
            val titled = PlayingVideoEntity.Video(m1.video.copy(title = "Salt & Pepper"), ChannelInfoEntity(ChannelId("c"), "C", extras))
            val tag = Uri.parse(((app.adsProvider.provideAds(titled).blockingGet() as Some).value as VmapAds.Url).url)
            // Reading the value back through Uri gives the full title, so the & in it was escaped;
            // unescaped, it would split the parameter.
            assertEquals("Salt & Pepper", tag.getQueryParameter("t"))
            assertEquals(WebSettings.getDefaultUserAgent(app.application), tag.getQueryParameter("ua"))

            val view = PlayerView(app.application)
            // The ad view provider needs the PlayerView before playback starts; the click on its
            // adViewGroup below is what emits on tapped.
            app.bindableAdViewProviderWrapper.bind(view)
            val states = app.adsController.state.test()
            val taps = app.adsController.tapped.test()
            app.playbackQueueController.playVideos(listOf(m1), 0)
            awaitSuccess("m1")
            idle()
            val player = app.localPlaybackController.player.player
            assertTrue(player.isPlayingAd)
            view.adViewGroup.performClick()
            taps.assertValueCount(1)
            // Playing 602 s past the start leaves content at exactly 600 000 ms, because the
            // mid-roll break at 00:10:00.000 holds the content position there.
            idle(602_000)
            assertEquals(600_000L, player.currentPosition)
            // Turning play off and on during the mid-roll gives the Paused and Playing pair in the
            // expected states.
            player.playWhenReady = false
            player.playWhenReady = true
            idle(2000)
            assertFalse(player.isPlayingAd)
            // A new video starts from Idle; each ad's end and the end of all ads give Idle.
            states.assertValues(
                AdState.Idle, AdState.Idle, AdState.Playing, AdState.Idle,
                AdState.Playing, AdState.Paused, AdState.Playing, AdState.Idle, AdState.Idle
            )
        } finally {
            server.stop()
            resetMediaRouter()
        }
    }

    @Test
    fun vmapOffsetsAreStartEndOrHoursMinutesSecondsAndNonePastTheEnd() {
        val config = adsConfig("""{"enabled":true,"offsets":[0.5,3725,5400,6000],"source":{"name":"doubleclick","id":"x"}}""")
        val movie = video("m", durationSec = 5400)
        // Collects the timeOffset values of the generated VMAP in document order.
        fun offsets(entity: PlayingVideoEntity, ads: co.cytero.core.api.model.AdsConfig = config) =
            Regex("timeOffset=\"([^\"]+)\"").findAll(VmapXmlBuilderImpl().buildVmapXml(ads, entity, "http://vast?a=1&b=2"))
                .map { it.groupValues[1] }.toList()
        // From offsets 0.5, 3725, 5400 and 6000 on a 5400 s movie: 0.5 becomes start, 3725 s
        // becomes 1 h 2 min 5 s, 5400 equals the duration and becomes end, and 6000 lies past the
        // end and is dropped.
        assertEquals(listOf("start", "01:02:05.000", "end"), offsets(movie))
        // The VAST URL is wrapped in CDATA, so its & needs no XML escaping.
        assertTrue(VmapXmlBuilderImpl().buildVmapXml(config, movie, "http://vast?a=1&b=2").contains("<![CDATA[http://vast?a=1&b=2]]>"))
        // A per-video adsOverride replaces the channel's offsets: [10] gives a single break at ten
        // seconds.
        val override = Gson().fromJson("""{"adsOverride":{"offsets":[10]}}""", VideoItemAdsConfig::class.java)
        val overridden = PlayingVideoEntity.Video(movie.video.copy(adsInfo = movie.video.adsInfo.copy(adsConfig = override)), movie.channel)
        assertEquals(listOf("00:00:10.000"), offsets(overridden))
        assertEquals(emptyList<String>(), offsets(movie, adsConfig("""{"enabled":true,"offsets":[],"source":{"name":"x","id":"x"}}""")))
    }

    @Test
    fun adsProviderPicksTheEnabledConfigAndGivesNoneWhereNoAdsApply() {
        // Captured by the ConsumerProvider lambda; Single.fromCallable parses it again on each
        // subscription, so reassigning it changes the next ads() result.
        var site = """{"enabled":true,"source":{"name":"spotx","id":"site","vmap":true}}"""
        val filled = mutableListOf<Map<UrlPlaceholder, String>>()
        val provider = AdsProviderImpl(
            ConsumerProvider { Single.fromCallable { Gson().fromJson("""{"adsConfig":$site}""", Consumer::class.java) } },
            AdsUrlBuilderFactory(),
            object : UrlPlaceholdersProcessor {
                // Returns the URL untouched, so assertions see the raw built URL, and records each
                // placeholder map it is given.
                override fun process(url: String, additionalPlaceholders: Map<UrlPlaceholder, String>): String {
                    filled += additionalPlaceholders
                    return url
                }
            },
            VmapXmlBuilderImpl()
        )
        fun ads(entity: PlayingVideoEntity): Optional<VmapAds> = provider.provideAds(entity).blockingGet()
        fun withChannelConfig(json: String) =
            PlayingVideoEntity.Video(video("v").video, ChannelInfoEntity(ChannelId("c"), "C", adsConfig(json)))

        // A video with no channel config falls back to the site config, a VMAP source, and gets a
        // URL.
        assertTrue(((ads(video("v")) as Some).value as VmapAds.Url).url.contains("/vast/2.00/site?"))
        // An enabled channel config takes precedence over the site config; without vmap its VAST
        // URL is embedded in a built document.
        val channelConfig = withChannelConfig("""{"enabled":true,"offsets":[0],"source":{"name":"freewheel","id":"net"}}""")
        assertTrue(((ads(channelConfig) as Some).value as VmapAds.Xml).xml.contains("https://net.v.fwmrm.net/ad/g/1?resp=vast3"))
        // A disabled channel config is skipped, and the site's URL is used.
        val disabledChannel = withChannelConfig("""{"enabled":false,"source":{"name":"freewheel","id":"net","vmap":true}}""")
        assertTrue(((ads(disabledChannel) as Some).value as VmapAds.Url).url.contains("spotxchange"))
        // Live videos and videos played from a playlist get no ads at all.
        assertEquals(None, ads(video("v", live = true)))
        assertEquals(None, ads(PlayingVideoEntity.Video(video("v").video, PlaylistInfoEntity(ChannelId("p"), "P", emptyList()))))
        // For an episode, the series title fills SeriesTitle and the null series description
        // becomes an empty string.
        val episode = PlayingVideoEntity.Episode(video("e").video, video("e").channel, SeriesInfoEntity(SeriesId("s"), "Series", null))
        ads(episode)
        assertEquals("Series", filled.last()[UrlPlaceholder.SeriesTitle])
        assertEquals("", filled.last()[UrlPlaceholder.SeriesDescription])
        // An unknown source name, a disabled site config and unparsable JSON each give None rather
        // than an error.
        site = """{"enabled":true,"source":{"name":"unknown","id":"site","vmap":true}}"""
        assertEquals(None, ads(video("v")))
        site = """{"enabled":false,"source":{"name":"spotx","id":"site","vmap":true}}"""
        assertEquals(None, ads(video("v")))
        site = "{"
        assertEquals(None, ads(video("v")))
    }

    @Test
    fun imaEventsAndErrorsMapToTheAppsOwn() {
        // Wrapped so the adapter can be tested as an ordinary Observable.
        val events = AdEventSource.Impl()
        val received = Observable.wrap(events).test()
        // Every IMA event type is fed in enum order. Types without a counterpart emit nothing, and
        // Completed appears twice in the expected list.
        AdEventType.values().forEach { events.onAdEvent(ImaAdEvent(it)) }
        received.assertValues(
            AdEvent.Loaded, AdEvent.Tapped, AdEvent.ContentPause, AdEvent.ContentResume, AdEvent.Started,
            AdEvent.Completed, AdEvent.Completed, AdEvent.Resumed, AdEvent.Paused
        )
        val errors = AdErrorSource.Impl()
        val errorsReceived = Observable.wrap(errors).test()
        // IMA has only load and play error types; each maps to the app's own error.
        ImaAdError.AdErrorType.values().forEach { errors.onAdError(AdErrorEvent(ImaAdError(it, "failed"))) }
        errorsReceived.assertValues(AdError.Load, AdError.Play)
    }
}
