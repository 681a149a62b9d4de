/*
 * Lists the current video's qualities, checks the selected one, and selects the picked quality
 * before closing. The list is read once and shared, so the index of a click maps onto the same
 * list the titles came from.
 */
package co.cytero.videoapp.ui.viewmodel.playback.settings.quality

import android.app.Activity
import co.cytero.core.data.entity.playback.Quality
import co.cytero.core.data.platform.StringResources
import co.cytero.core.data.playback.quality.CurrentVideoQualitiesSource
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.rx2.withLatestFrom
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.playback.settings.OptionsSheet
import co.cytero.videoapp.ui.viewmodel.playback.settings.OptionsView
import co.cytero.videoapp.ui.viewmodel.playback.settings.OptionsViewModel
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/** The video qualities to pick from (Auto or a resolution). */
object QualitySettingsDialog {
    interface View : OptionsView {
        class Impl(activity: Activity) : OptionsSheet(activity), View
    }

    class ViewModel(
        view: View,
        source: CurrentVideoQualitiesSource,
        strings: StringResources
    ) : OptionsViewModel(view) {
        init {
            // replay(1).autoConnect() subscribes to the source once, on the first of the two
            // subscribers, and hands the same list to the later one.
            val qualities = source.qualities.take(1).replay(1).autoConnect()
            // Both inputs take one value, so the options are shown once. If the selected quality
            // is not in the list, indexOf gives -1 and no option is checked.
            plusAssign(Observable.combineLatest(qualities, source.selectedQuality.take(1),
                BiFunction { list: List<Quality>, selected: Quality -> list to list.indexOf(selected) })
                .subscribeNoErrors { (list, selected) ->
                    view.showOptions(list.map {
                        // Auto gets its own label, and any other quality is shown by its
                        // resolution through the n_p string.
                        if (it is Quality.Auto) strings.getString(R.string.auto) else strings.getString(R.string.n_p, it.resolution)
                    }, selected)
                })
            plusAssign(view.optionClicked.withLatestFrom(qualities).subscribeNoErrors { (index, list) ->
                source.select(list[index])
                close()
            })
        }
    }
}
