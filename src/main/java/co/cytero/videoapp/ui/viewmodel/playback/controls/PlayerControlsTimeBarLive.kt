/*
 * Shows the live bar when its view model is created and hides it when the model is disposed. The
 * model subscribes to nothing, so its lifetime alone decides visibility.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.setVisible
import co.cytero.extenstions.rx2.Observables
import io.reactivex.disposables.Disposable
import co.cytero.videoapp.R

/** The "LIVE" bar shown instead of the time bar for live events. */
object PlayerControlsTimeBarLive {
    interface View {
        fun setVisible(visible: Boolean)

        class Impl(view: android.view.View) : View {
            private val liveBar = view.find<android.view.View>(R.id.live_bar)

            override fun setVisible(visible: Boolean) = liveBar.setVisible(visible)
        }
    }

    interface ViewModel : Disposable {
        class Impl(view: View) : BaseViewModel(), ViewModel {
            init {
                view.setVisible(true)
                plusAssign(Observables.doOnDispose { view.setVisible(false) })
            }
        }
    }
}
