/*
 * Checks how VideoUrlProvider resolves a video id into a playable URL, or into a typed
 * LoadUrlException. Some cases run against the stub server. Others use a fake PlayUrlApiService
 * that answers any id with a fixed NetworkResult, which isolates the mapping from answer to error:
 * payment, geoblocking or unplayable. The last test checks how PlayableUrlPlaceholdersProcessor
 * fills and encodes placeholders depending on the kind of playable id.
 */
package co.cytero.core.data.video

import co.cytero.common.data.LoadUrlException
import co.cytero.core.data.ClientInfoSaver
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.EpgChannelId
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.network.NetworkResult
import co.cytero.core.data.network.service.PlayUrlApiService
import co.cytero.core.data.network.service.PlayUrlResponse
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.data.Session
import com.google.gson.Gson
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class VideoUrlProviderTest {

    private lateinit var server: StubApiServer
    /**
     * A getter, so it reads the component of the current application each time.
     */
    private val app get() = CyteroApplication.getInstance().appComponent

    @Before
    fun setUp() {
        server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Waits up to 20 s; single() fails the test unless the call ends in exactly one error.
     */
    private fun errorOf(provider: VideoUrlProvider, id: String): Throwable =
        provider.getVideoUrlData(VideoId(id)).test().awaitDone(20, java.util.concurrent.TimeUnit.SECONDS).errors().single()

    @Test
    fun resolvesPlayUrlWithPlaceholdersFilled() {
        // Saves client info first, so the device and ip placeholders have values to fill.
        app.dataRepository.getClientInfo().doOnSuccess(ClientInfoSaver).blockingGet()

        val data = app.videoUrlProvider.getVideoUrlData(VideoId("m1")).blockingGet()

        // Everything before the cb value is fixed; only the cb value changes between calls.
        assertEquals(server.baseUrl() + "media/m1.m3u8?device=${Session.getInstance().gaid}&ip=127.0.0.1&lat=0&cb=",
            data.url.value.substringBeforeLast("cb=") + "cb=")
        // all() is also true for an empty string, so this passes when cb is left blank.
        assertTrue(data.url.value.substringAfterLast("cb=").all { it.isDigit() })
        assertEquals("application/x-mpegURL", data.url.urlType)
        assertEquals(null, data.drmConfig)
    }

    @Test
    fun lockedBlockedAndMissingVideosGiveTheirErrors() {
        val provider = app.videoUrlProvider
        val bundle = errorOf(provider, "p1") as LoadUrlException.PaymentRequired.Bundle
        assertEquals(BundleId("b-premium"), bundle.recommendedBundleId)
        assertEquals(listOf(BundleId("b-premium")), bundle.bundleIds)
        assertEquals(listOf(BundleId("b-p1")), bundle.productIds)
        assertEquals("This video needs a subscription.", bundle.message)

        assertTrue(errorOf(provider, "p2") is LoadUrlException.PaymentRequired.Rental)
        assertTrue(errorOf(provider, "p3") is LoadUrlException.Geoblocked)
        assertTrue(errorOf(provider, "p4") is LoadUrlException.Unplayable)   // no media
        assertTrue(errorOf(provider, "nope") is LoadUrlException.Unplayable) // 404
    }

    private fun providerAnswering(result: NetworkResult<PlayUrlResponse>) = VideoUrlProvider.Impl(
        "unavailable", "geo", "pay",
        object : PlayUrlApiService {
            // Answers the same result whatever id is asked for.
            override fun getVideoUrl(videoId: VideoId) = Single.just(result)
        },
        PlayableUrlPlaceholdersProcessor.Impl()
    )

    private fun answer(json: String) = NetworkResult.Success(Gson().fromJson(json, PlayUrlResponse::class.java))

    /**
     * Builds the error a Retrofit call returns for a non-2xx response with this body.
     */
    private fun http(code: Int, body: String) =
        NetworkResult.Error(HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.get("application/json"), body))))

    @Test
    fun bundlesWinOverRentalsAndOnlyCode121IsGeoblocked() {
        // Product ids win over rental ids, giving Bundle rather than Rental.
        assertTrue(errorOf(providerAnswering(answer("""{"success":false,"rentalIds":["r"],"productIds":["x"]}""")), "v")
            is LoadUrlException.PaymentRequired.Bundle)
        // a successful answer without url is still no url
        assertTrue(errorOf(providerAnswering(answer("""{"success":true}""")), "v") is LoadUrlException.Unplayable)
        // Only a 403 whose JSON code is 121 counts as geoblocked; another code, a non-JSON body or
        // another status all fall to Unplayable.
        assertTrue(errorOf(providerAnswering(http(403, """{"code":121}""")), "v") is LoadUrlException.Geoblocked)
        assertTrue(errorOf(providerAnswering(http(403, """{"code":120}""")), "v") is LoadUrlException.Unplayable)
        assertTrue(errorOf(providerAnswering(http(403, "not json")), "v") is LoadUrlException.Unplayable)
        assertTrue(errorOf(providerAnswering(http(500, """{"code":121}""")), "v") is LoadUrlException.Unplayable)
    }

    @Test
    fun placeholdersAreEncodedAndCidIsFilledOnlyForEpgChannels() {
        // With no client info, [IP] becomes empty and [LAT] becomes 0.
        Session.getInstance().clientInfo = null
        val processor = PlayableUrlPlaceholdersProcessor.Impl()
        val url = "u?c=[CID]&ip=[IP]&lat=[LAT]&ip2=[IP]"

        // Every occurrence of a placeholder is replaced, and the CID value is URL-encoded, so the
        // space becomes %20.
        assertEquals("u?c=news%20one&ip=&lat=0&ip2=", processor.process(url, EpgChannelId("news one")))
        // For a plain video id, [CID] is left as it is.
        assertEquals("u?c=[CID]&ip=&lat=0&ip2=", processor.process(url, VideoId("v")))
    }
}
