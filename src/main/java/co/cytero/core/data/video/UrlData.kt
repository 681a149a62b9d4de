/*
 * A playable URL with its type, a paid-access flag, and optional DRM settings.
 */
package co.cytero.core.data.video

data class UrlData(
    val url: Url,
    val isPaidAccess: Boolean,
    val drmConfig: DrmConfig?
) {
    data class Url(val value: String, val urlType: String)

    data class DrmConfig(val drmType: String, val licenseUrl: String, val authToken: String)
}
