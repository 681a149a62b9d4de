/*
 * Either a URL to fetch ads from, or inline VMAP XML.
 */
package co.cytero.core.data.playback.ads

sealed class VmapAds {
    data class Url(val url: String) : VmapAds()
    data class Xml(val xml: String) : VmapAds()
}
