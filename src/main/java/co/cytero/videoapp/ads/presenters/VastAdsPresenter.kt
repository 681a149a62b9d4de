/*
 * Wraps the ad URL built by the base class in a VMAP document. It adds one linear ad break per
 * offset, and each break points at the same URL as a VAST 3 tag. When no URL can be built, the
 * result is None instead of an AdsInfo.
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

import java.util.concurrent.TimeUnit

class VastAdsPresenter : AdsPresenter() {
    override fun generateAdsInfo(
        adsConfig: AdsConfig?,
        adsItem: AdsItem,
        video: ImaVideoItem,
        videoGroup: ImaVideoGroup,
        surfaceConnector: IAdsSurfaceConnector
    ): Single<Optional<AdsInfo>> {
        return this.generateUrl(adsConfig, adsItem, video, videoGroup, surfaceConnector)
            .map<Optional<AdsInfo>> { adsUrl ->
                if (adsUrl is Some) {
                    Some(
                        VastAdsInfo(
                            buildXml(adsConfig, adsUrl.value, video)
                        )
                    )
                } else {
                    None
                }

            }
    }

    /**
     * Builds a vmap xml string with the given params.
     */
    private fun buildXml(
        adsConfig: AdsConfig?,
        url: String,
        video: ImaVideoItem
    ): String {
        val builder = StringBuilder()
        builder.append("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">")
        // Without a config, the else branch emits a single pre-roll break; if both offset lists
        // are empty, the document has no breaks at all.
        if (adsConfig != null) {
            // Per-item override offsets win over the config offsets unless missing or empty
            val overrideOffsets = video.itemAdsConfig?.adsOverride?.offsets
            val offsets: List<Float> =
                if (overrideOffsets.isNullOrEmpty()) {
                    adsConfig.offsets
                } else {
                    overrideOffsets
                }

            for (offset in offsets) {
                val offsetRepresentation: String
                // Offsets under one second count as pre-roll. Other offsets are cut to whole
                // seconds and formatted as hours, minutes and seconds; for example, 3725.7 becomes
                // 3725, which gives 1 hour, 3725 % 3600 / 60 = 2 minutes and 3725 % 60 = 5
                // seconds, so "01:02:05.000".
                if (offset < 1) {
                    offsetRepresentation = "start"
                } else {
                    offsetRepresentation = java.lang.String.format(
                        "%02d:%02d:%02d.000",
                        TimeUnit.SECONDS.toHours(offset.toLong()),
                        offset.toLong() % 3600 / 60,
                        offset.toLong() % 60
                    )
                }

                appendOffset(builder, offsetRepresentation, url)
            }
        } else {
            appendOffset(builder, "start", url)
        }

        builder.append("</vmap:VMAP>")
        return builder.toString()
    }

    private fun appendOffset(
        stringBuilder: StringBuilder,
        offsetRepresentation: String,
        url: String
    ) {
        // The URL sits inside CDATA, so characters such as ampersands in its query string need no
        // XML escaping.
        stringBuilder.append(
            "<vmap:AdBreak timeOffset=\""
                    + offsetRepresentation
                    + "\" breakType=\"linear\">"
                    + "<vmap:AdSource allowMultipleAds=\"false\" followRedirects=\"true\">"
                    + "<vmap:AdTagURI templateType=\"vast3\"><![CDATA["
                    + url + "]]></vmap:AdTagURI>"
                    + "</vmap:AdSource>"
                    + "</vmap:AdBreak>"
        )
    }
}
