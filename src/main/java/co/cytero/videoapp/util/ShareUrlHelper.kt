/*
 * Builds a plain-text send intent whose subject is the video's title and whose text is the video's
 * page address, then opens the system chooser over it.
 */
package co.cytero.videoapp.util

import android.content.Context
import android.content.Intent
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.ui.base.BaseFragment

/** Shares a video's web page (on the app's web domain) through the system share sheet. */
object ShareUrlHelper {

    @JvmStatic
    fun shareLiveEvent(fragment: BaseFragment, channel: Channel, videoItem: VideoItem) =
        share(fragment.requireActivity(), channel, videoItem)

    fun share(context: Context, channel: Channel, videoItem: VideoItem) {
        val domain = CyteroApplication.getInstance().appComponent.applicationSettings.appWebDomain
        // The text is the domain with any trailing slashes trimmed, then /video/ and the uid, so a
        // domain ending in "/" and uid "42" still give exactly one slash: ".../video/42".
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, videoItem.title)
            .putExtra(Intent.EXTRA_TEXT, "${domain.trimEnd('/')}/video/${videoItem.uid}")
        // The chooser is given a null title.
        context.startActivity(Intent.createChooser(send, null))
    }
}
