/*
 * Builds an inline VMAP document that schedules the same VAST tag URL at each offset. Offsets come
 * from the video's ads override when it is non-empty, else from the config's offsets, else there
 * are none, which gives an empty VMAP element.
 */
package co.cytero.core.data.playback.ads

import co.cytero.core.api.model.AdsConfig
import co.cytero.core.data.entity.PlayingVideoEntity
import java.util.concurrent.TimeUnit

class VmapXmlBuilderImpl : VmapXmlBuilder {
    override fun buildVmapXml(adsConfig: AdsConfig, playingEntity: PlayingVideoEntity, vastUrl: String): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">")
        val offsets = playingEntity.video.adsInfo.adsConfig?.adsOverride?.offsets.takeIf { !it.isNullOrEmpty() }
            ?: adsConfig.offsets.takeIf { !it.isNullOrEmpty() }
            ?: emptyList()
        offsets.forEach {
            val offsetRepresentation = when {
                // Offsets are in seconds. Values below 1 become "start", a value equal to the
                // duration becomes "end", and earlier values become hh:mm:ss.000; offsets past the
                // duration are dropped. For example, 3725 in a longer video gives 01:02:05.000.
                it < 1 -> "start"
                it.toLong() == playingEntity.video.duration -> "end"
                it.toLong() < playingEntity.video.duration ->
                    String.format("%02d:%02d:%02d.000", TimeUnit.SECONDS.toHours(it.toLong()),
                        (it.toLong() % 3600 / 60), (it.toLong() % 60))
                else -> null
            }
            if (offsetRepresentation != null) {
                appendOffset(stringBuilder, offsetRepresentation, vastUrl)
            }
        }
        stringBuilder.append("</vmap:VMAP>")
        return stringBuilder.toString()
    }

    private fun appendOffset(stringBuilder: StringBuilder, offsetRepresentation: String, url: String) {
        // The URL sits in CDATA, so characters such as & need no XML escaping.
        stringBuilder.append("<vmap:AdBreak timeOffset=\"$offsetRepresentation\" breakType=\"linear\">" +
                "<vmap:AdSource allowMultipleAds=\"false\" followRedirects=\"true\">" +
                "<vmap:AdTagURI templateType=\"vast3\"><![CDATA[$url]]></vmap:AdTagURI>" +
                "</vmap:AdSource>" +
                "</vmap:AdBreak>")
    }
}
