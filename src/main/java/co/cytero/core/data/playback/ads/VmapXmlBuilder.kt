package co.cytero.core.data.playback.ads

import co.cytero.core.api.model.AdsConfig
import co.cytero.core.data.entity.PlayingVideoEntity

/** Wraps a VAST ad tag in a VMAP document with the config's ad breaks. */
interface VmapXmlBuilder {
    fun buildVmapXml(adsConfig: AdsConfig, playingEntity: PlayingVideoEntity, vastUrl: String): String
}
