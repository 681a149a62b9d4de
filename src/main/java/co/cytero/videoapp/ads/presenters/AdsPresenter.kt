/*
 * Abstract base for presenters that turn an ads item into AdsInfo for a video. Subclasses
 * implement generateAdsInfo, and both shown subclasses build on generateUrl. That method picks a
 * URL builder by the item's source, builds the URL from the config, the item and the video's own
 * ads config, then fills placeholders with video, surface and group data.
 */
package co.cytero.videoapp.ads.presenters

import co.cytero.core.api.model.AdsConfig
import co.cytero.core.api.model.AdsItem
import co.cytero.core.api.model.ImaVideoGroup
import co.cytero.core.api.model.ImaVideoItem
import co.cytero.videoapp.ads.IAdsSurfaceConnector
import co.cytero.videoapp.ads.url.AdsUrlBuilderFactory
import co.cytero.videoapp.util.AdsUtil

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some

import io.reactivex.Single

abstract class AdsPresenter {
    abstract fun generateAdsInfo(
        adsConfig: AdsConfig?, adsItem: AdsItem, video: ImaVideoItem,
        videoGroup: ImaVideoGroup,
        surfaceConnector: IAdsSurfaceConnector
    ): Single<Optional<AdsInfo>>


    protected fun generateUrl(
        adsConfig: AdsConfig?,
        adsSource: AdsItem,
        videoItem: ImaVideoItem,
        videoGroup: ImaVideoGroup,
        surfaceConnector: IAdsSurfaceConnector
    ): Single<Optional<String>> {
        // A null builder means the factory has no builder for this source.
        val builder = AdsUrlBuilderFactory.adsURLBuilder(adsSource.source)
        if (builder != null) {
            return builder.buildURL(
                adsConfig, adsSource, videoItem.itemAdsConfig
            ).map<Optional<String>> { url ->
                Some(
                    AdsUtil.replacePlaceHolders(
                        url, videoItem, surfaceConnector, videoGroup
                    )
                )
            }
        }
        // Sources without a builder give an empty result, not an error, so callers can map None to
        // "no ad".
        return Single.just(None)
    }
}
