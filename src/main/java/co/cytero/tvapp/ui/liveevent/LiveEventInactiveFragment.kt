/*
 * Shows a live event that has not started by looking up its video and channel in the shared cache
 * repository with the ids from newInstance. The layout is inflated in onCreateView and filled once
 * in onViewCreated. requireArguments throws if the fragment has no arguments. A cache miss gives a
 * null title, so that TextView stays empty.
 */
package co.cytero.tvapp.ui.liveevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.cytero.extenstions.find
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R

/** A live event that has not started yet: its title and channel, read from the cache by id. */
class LiveEventInactiveFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tv_fragment_live_event_inactive, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cache = CyteroApplication.getInstance().appComponent.cacheRepository
        val args = requireArguments()
        view.find<TextView>(R.id.live_event_title).text = cache.getVideoItem(args.getString(VIDEO_UID))?.title
        view.find<TextView>(R.id.live_event_channel).text = cache.getChannel(args.getString(CHANNEL_ID))?.title
    }

    companion object {
        private const val CHANNEL_ID = "channel_id"
        private const val VIDEO_UID = "video_uid"

        @JvmStatic
        fun newInstance(channelId: String, videoUid: String) = LiveEventInactiveFragment().apply {
            arguments = Bundle().apply {
                putString(CHANNEL_ID, channelId)
                putString(VIDEO_UID, videoUid)
            }
        }
    }
}
