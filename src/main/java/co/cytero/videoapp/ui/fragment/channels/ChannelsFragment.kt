/*
 * Shows each channel of the data repository's channels list as a row in a RecyclerView built in
 * code. The list is assigned once, when the view is created. A click replaces this screen with
 * that channel's details through MainActivity's router.
 */
package co.cytero.videoapp.ui.fragment.channels

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.MainActivity
import co.cytero.videoapp.ui.base.BaseFragment
import co.cytero.videoapp.ui.fragment.channeldetails.ChannelDetailsFragment

/** The channels of the directory loaded at start-up; a click opens the channel's details. */
class ChannelsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = RowsAdapter<co.cytero.core.api.model.Channel>({ it.title }, { channel ->
                (requireActivity() as MainActivity).router.replaceToFragment(ChannelDetailsFragment.newInstance(channel))
            }).apply { items = CyteroApplication.getInstance().appComponent.dataRepository.channels }
        }
}
