package co.cytero.videoapp.ads.presenters

/** What the ads player loads: a VMAP url, or a VMAP document given inline. */
sealed class AdsInfo(val adTagUrl: String?, val adsResponse: String?) {
    enum class Type { Video, PlaylistItem }

    var type = Type.Video
}

class VastAdsInfo(xml: String) : AdsInfo(null, xml)

class VmapAdsInfo(url: String) : AdsInfo(url, null)
