/*
 * Player activity opened through start(), which packs the channel and video as serializable
 * extras. onCreate reads them back under the same keys and adds the player fragment once.
 */
package co.cytero.tvapp.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.R

/** The TV player screen: holds VideoConsumptionExampleFragment for the video of its intent. */
class PlaybackActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window and to the views
        // created from then on.
        setTheme(R.style.TvPlaybackTheme)
        super.onCreate(savedInstanceState)
        // The player fragment is not added again on recreation, when the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, VideoConsumptionExampleFragment.newInstance(
                    intent.getSerializableExtra(CHANNEL) as Channel,
                    intent.getSerializableExtra(VIDEO) as VideoItem
                ))
                .commit()
        }
    }

    companion object {
        private const val CHANNEL = "channel"
        private const val VIDEO = "video"

        @JvmStatic
        fun start(context: Context, channel: Channel, video: VideoItem) {
            context.startActivity(Intent(context, PlaybackActivity::class.java)
                .putExtra(CHANNEL, channel)
                .putExtra(VIDEO, video))
        }
    }
}
