package co.cytero.tvapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.cytero.core.CoreApplication
import co.cytero.videoapp.R

/** The settings row's page: the app's version. */
class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            text = getString(R.string.tv_version, CoreApplication.config.versionName)
        }
}
