/*
 * Offers captions on or off as a two-option sheet. It reads the current setting once to check the
 * right option, then writes the picked option back to CaptionsSettingService before closing.
 */
package co.cytero.videoapp.ui.viewmodel.playback.settings.captions

import android.app.Activity
import co.cytero.core.data.playback.closedcaptions.CaptionsSettingService
import co.cytero.core.data.platform.StringResources
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.playback.settings.OptionsSheet
import co.cytero.videoapp.ui.viewmodel.playback.settings.OptionsView
import co.cytero.videoapp.ui.viewmodel.playback.settings.OptionsViewModel

/** Captions on or off. */
object CaptionsSettingsDialog {
    interface View : OptionsView {
        class Impl(activity: Activity) : OptionsSheet(activity), View
    }

    class ViewModel(
        view: View,
        service: CaptionsSettingService,
        strings: StringResources
    ) : OptionsViewModel(view) {
        init {
            val titles = listOf(strings.getString(R.string.playback_captions_on), strings.getString(R.string.playback_captions_off))
            // take(1) reads the setting only once. Index 0 is on and index 1 is off.
            plusAssign(service.settings.take(1).subscribeNoErrors { view.showOptions(titles, if (it.isEnabled) 0 else 1) })
            plusAssign(view.optionClicked.subscribeNoErrors {
                // Index 0 enables captions. close() then disposes the sheet and runs the onDismiss
                // block.
                service.setEnabled(it == 0)
                close()
            })
        }
    }
}
