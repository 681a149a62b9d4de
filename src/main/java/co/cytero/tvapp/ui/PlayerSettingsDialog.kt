/*
 * Shows a single captions button tied to the caption settings service. Each settings emission
 * updates the button's label and rebinds its click to set the opposite of that emitted state. The
 * subscriptions are cleared together with the view.
 */
package co.cytero.tvapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R
import io.reactivex.disposables.CompositeDisposable

/** TV closed-captions panel over the player: switches the captions on and off; Back removes it. */
class PlayerSettingsDialog : Fragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tv_dialog_player_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val captions = CyteroApplication.getInstance().appComponent.captionsSettingService
        val toggle = view.find<Button>(R.id.player_settings_captions)
        // The click handler captures the settings of its own emission, so a click inverts the
        // state shown last.
        disposables += captions.settings.subscribeNoErrors { settings ->
            toggle.setText(if (settings.isEnabled) R.string.tv_captions_on else R.string.tv_captions_off)
            toggle.setOnClickListener { captions.setEnabled(!settings.isEnabled) }
        }
        // Focus goes to the button so that the remote's select key can toggle it at once.
        toggle.requestFocus()
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the CompositeDisposable usable if a new view is created
        // for the same fragment.
        disposables.clear()
        super.onDestroyView()
    }
}
