/*
 * Tag names for log entries about ads, the ads manager and casting.
 */
package co.cytero.videoapp.util

object LogTags {
    const val ADS = "Ads"
    const val ADS_MANAGER = "AdsManager"
    const val CHROMECAST = "Chromecast"
}
