/*
 * Page for the settings header: a centered text showing the configured version name.
 */
package co.cytero.tvapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import co.cytero.core.CoreApplication
import co.cytero.videoapp.R

/** The settings row's page: the app's version. */
class SettingsFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val adapter = BrowseSupportFragment.MainFragmentAdapter(this)

    override fun getMainFragmentAdapter() = adapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            text = getString(R.string.tv_version, CoreApplication.config.versionName)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The page tells its browse host that its view exists and its data is ready. With no host,
        // nothing is reported.
        adapter.fragmentHost?.run {
            notifyViewCreated(adapter)
            notifyDataReady(adapter)
        }
    }
}
