/*
 * Resolves a video id to playable URL data and turns every unplayable outcome into a
 * LoadUrlException that arrives as the Single's error. getVideoUrlData maps the PlayUrlApiService
 * result. A successful body that allows playback has its url passed through the placeholder
 * processor, and its DRM fields are bundled into the result. A refused body or a network error is
 * sorted into a payment, geoblock or unavailable error, built from the message strings given to
 * Impl. Because this sorting throws inside map, RxJava delivers these exceptions through onError
 * rather than as values.
 */
package co.cytero.core.data.video

import co.cytero.common.data.LoadUrlException
import co.cytero.core.api.model.CyteroError
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.network.NetworkResult
import co.cytero.core.data.network.service.PlayUrlApiService
import co.cytero.core.util.DPLog
import com.google.gson.Gson
import io.reactivex.Single
import retrofit2.HttpException

interface VideoUrlProvider {
    fun getVideoUrlData(videoId: VideoId): Single<UrlData>

    class Impl(
        private val unavailableError: String,
        private val geoBlockingError: String,
        private val paymentError: String,
        private val playUrlApiService: PlayUrlApiService,
        private val urlPlaceholdersProcessor: PlayableUrlPlaceholdersProcessor
    ) : VideoUrlProvider {

        override fun getVideoUrlData(videoId: VideoId): Single<UrlData> =
            playUrlApiService.getVideoUrl(videoId)
                .map {
                    when (it) {
                        is NetworkResult.Success -> {
                            val data = it.data
                            // A body counts as refused if it says so, is flagged isNotCytero, or
                            // has no url. Every path inside this block throws, so the url!! below
                            // is reached only with a non-empty url.
                            if (!data.isSuccess || data.isNotCytero || data.url.isNullOrEmpty()) {
                                val bundleIds = data.bundleIds ?: emptyList()
                                val productIds = data.productIds ?: emptyList()
                                val rentalIds = data.rentalIds ?: emptyList()
                                when {
                                    // Example: with no bundle or product ids and one rental id the
                                    // result is Rental, and with all three lists empty it is
                                    // Unplayable. Any bundle or product id gives Bundle, even when
                                    // rental ids are also present.
                                    bundleIds.isEmpty() && productIds.isEmpty() -> {
                                        when {
                                            rentalIds.isNotEmpty() -> throw LoadUrlException.PaymentRequired.Rental(paymentError, videoId)
                                            else                   -> throw LoadUrlException.Unplayable(unavailableError, videoId)
                                        }
                                    }
                                    else -> throw LoadUrlException.PaymentRequired.Bundle(
                                        paymentError, videoId, data.recommendedBundleId?.let { idValue -> BundleId(idValue) },
                                        bundleIds.map(::BundleId), productIds.map(::BundleId)
                                    )
                                }
                            }
                            // A null from the processor means it caught an error, and it is
                            // reported as unavailable.
                            val processedUrl = urlPlaceholdersProcessor.process(data.url!!, videoId)
                                ?: throw LoadUrlException.Unplayable(unavailableError, videoId)

                            UrlData(
                                url = UrlData.Url(processedUrl, data.urlType),
                                isPaidAccess = data.isPaidAccess,
                                drmConfig =
                                if (data.drmType != null && data.licenseUrl != null && data.authToken != null)
                                    UrlData.DrmConfig(data.drmType!!, data.licenseUrl!!, data.authToken!!)
                                else
                                    null
                            )
                        }

                        is NetworkResult.Error   -> {
                            val error = it.exception
                            // An exception that is already a LoadUrlException is rethrown
                            // unchanged.
                            throw if (error is LoadUrlException) error
                            else when {
                                error is HttpException -> when (error.code()) {
                                    // Only a 403 is looked at further: its error body is parsed as
                                    // CyteroError, and code 121 maps to Geoblocked. A missing or
                                    // unparsable body ends in the catch and becomes Unplayable.
                                    403  -> try {
                                        val model = Gson().fromJson(error.response()?.errorBody()?.string(), CyteroError::class.java)
                                        if (model.code == 121) LoadUrlException.Geoblocked(geoBlockingError, videoId)
                                        else LoadUrlException.Unplayable(unavailableError, videoId)
                                    } catch (th: Throwable) {
                                        DPLog.e(th)
                                        LoadUrlException.Unplayable(unavailableError, videoId)
                                    }
                                    else -> LoadUrlException.Unplayable(unavailableError, videoId)
                                }
                                else                   -> LoadUrlException.Unplayable(unavailableError, videoId)
                            }
                        }
                    }
                }
    }
}
