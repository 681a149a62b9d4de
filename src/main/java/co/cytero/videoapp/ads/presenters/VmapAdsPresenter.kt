/*
 * Hands the built ad URL straight to VmapAdsInfo, with no XML wrapping, because the URL is
 * expected to return VMAP itself. When the base class finds no URL builder for the item's source,
 * the result is None.
 */
package co.cytero.videoapp.ads.presenters

import co.cytero.core.api.model.AdsConfig
import co.cytero.core.api.model.AdsItem
import co.cytero.core.api.model.ImaVideoGroup
import co.cytero.core.api.model.ImaVideoItem
import co.cytero.videoapp.ads.IAdsSurfaceConnector

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some

import io.reactivex.Single

class VmapAdsPresenter : AdsPresenter() {

    override fun generateAdsInfo(
        adsConfig: AdsConfig?,
        adsItem: AdsItem,
        video: ImaVideoItem,
        videoGroup: ImaVideoGroup,
        surfaceConnector: IAdsSurfaceConnector
    ): Single<Optional<AdsInfo>> {
        return this.generateUrl(adsConfig, adsItem, video, videoGroup, surfaceConnector)
            .map<Optional<AdsInfo>> { adsUrl ->
                if (adsUrl is Some)
                    Some(
                        VmapAdsInfo(
                            adsUrl.value
                        )
                    )
                else
                    None
            }
    }
}
