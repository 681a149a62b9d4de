package co.cytero.videoapp

import android.os.Bundle
import android.widget.TextView
import co.cytero.core.BaseActivity

/** The info screen of a video cached by the router, with the title of its playlist or channel. */
class InfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        val component = CyteroApplication.getInstance().appComponent
        val video = component.cacheRepository.getVideoItem(intent.getStringExtra("VIDEO_ITEM_UID"))
        val groupId = intent.getStringExtra("CHANNEL_ID") ?: intent.getStringExtra("PLAYLIST_ID")
        findViewById<TextView>(R.id.info_title).text = video?.title
        findViewById<TextView>(R.id.info_description).text = video?.description
        findViewById<TextView>(R.id.info_group).text = component.dataRepository.channels.find { it.channelId == groupId }?.title
    }
}
