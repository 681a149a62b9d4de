/*
 * Joins the configured web domain and the video id. A trailing slash on the domain is trimmed
 * first, so there is exactly one slash before video.
 */
package co.cytero.core.data.video

import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.videoapp.util.ApplicationSettings

/** The link to a video on the web app. */
interface ShareUrlProvider {
    fun getShareUrl(playingVideoEntity: PlayingVideoEntity): String

    class Impl(private val applicationSettings: ApplicationSettings) : ShareUrlProvider {
        override fun getShareUrl(playingVideoEntity: PlayingVideoEntity): String =
            "${applicationSettings.appWebDomain.trimEnd('/')}/video/${playingVideoEntity.video.id.id}"
    }
}
