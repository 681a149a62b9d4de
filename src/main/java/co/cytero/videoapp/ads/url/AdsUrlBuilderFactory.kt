package co.cytero.videoapp.ads.url

import android.net.Uri
import co.cytero.core.api.model.AdsConfig
import co.cytero.core.api.model.AdsItem
import co.cytero.core.api.model.AdsSource
import co.cytero.core.api.model.VideoItemAdsConfig
import io.reactivex.Single

/** Builds the ad tag url of one ad network; its [TOKEN] placeholders are filled afterwards. */
interface AdsUrlBuilder {
    fun buildURL(adsConfig: AdsConfig?, adsSource: AdsItem, itemAdsConfig: VideoItemAdsConfig?): Single<String>
}

/** The url builder for an ad source name (AdsSource.SPOTX, ...); null for an unknown source. */
class AdsUrlBuilderFactory {

    fun create(source: String): AdsUrlBuilder? = adsURLBuilder(source)

    /** The network's tag url for the source, then the source's extra parameters. */
    private class TagUrlBuilder(private val url: (AdsItem) -> String) : AdsUrlBuilder {
        override fun buildURL(adsConfig: AdsConfig?, adsSource: AdsItem, itemAdsConfig: VideoItemAdsConfig?) =
            Single.fromCallable {
                adsSource.extraParams.orEmpty().entries.joinToString("", url(adsSource)) { (key, value) ->
                    "&$key=${Uri.encode(value, "[]/")}"
                }
            }
    }

    companion object {
        @JvmStatic
        fun adsURLBuilder(source: String): AdsUrlBuilder? = when (source) {
            AdsSource.DOUBLECLICK -> TagUrlBuilder {
                "https://pubads.g.doubleclick.net/gampad/ads?iu=${Uri.encode(it.id, "/")}&sz=${it.doubleClickSz ?: "640x480"}" +
                    "&output=${if (it.isVmap) "vmap&ad_rule=1" else "vast&ad_rule=0"}&env=vp&gdfp_req=1&correlator=[CB]&description_url=[REF]"
            }
            AdsSource.SPOTX -> TagUrlBuilder {
                "https://search.spotxchange.com/vast/2.00/${it.id}?VPAID=JS&cb=[CB]&content_page_url=[REF]&player_width=[WIDTH]&player_height=[HEIGHT]"
            }
            AdsSource.ADSTACK -> TagUrlBuilder { "https://ads.adstack.tv/vast/${it.id}?cb=[CB]&w=[WIDTH]&h=[HEIGHT]&ifa=[DEVICE_ID]" }
            AdsSource.FREEWHEEL -> TagUrlBuilder { "https://${it.id}.v.fwmrm.net/ad/g/1?resp=${if (it.isVmap) "vmap1" else "vast3"}&pvrn=[CB]" }
            else -> null
        }
    }
}
