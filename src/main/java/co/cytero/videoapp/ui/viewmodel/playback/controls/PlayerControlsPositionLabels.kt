/*
 * Shows the playback position and duration as text. ViewModel.Impl formats each millisecond value
 * from its two streams and hands it to View.Impl on the main scheduler. The labels are shown when
 * the model is built and hidden as GONE when it is disposed.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.widget.TextView
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** The position and duration labels beside the time bar (milliseconds shown as [h:]mm:ss). */
object PlayerControlsPositionLabels {
    interface View {
        fun setVisible(visible: Boolean)
        fun setPosition(text: String)
        fun setDuration(text: String)

        class Impl(view: android.view.View) : View {
            private val position = view.find<TextView>(R.id.position_label)
            private val duration = view.find<TextView>(R.id.duration_label)

            override fun setVisible(visible: Boolean) {
                // GONE rather than INVISIBLE, so hidden labels take up no layout space.
                val visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
                position.visibility = visibility
                duration.visibility = visibility
            }

            override fun setPosition(text: String) {
                position.text = text
            }

            override fun setDuration(text: String) {
                duration.text = text
            }
        }
    }

    interface ViewModel : Disposable {
        class Impl(
            view: View,
            schedulers: SchedulersSet,
            duration: Observable<Long>,
            position: Observable<Long>
        ) : BaseViewModel(), ViewModel {
            init {
                view.setVisible(true)
                plusAssign(Observables.doOnDispose { view.setVisible(false) })
                plusAssign(duration.map(::format).observeOn(schedulers.main).subscribeNoErrors(view::setDuration))
                plusAssign(position.map(::format).observeOn(schedulers.main).subscribeNoErrors(view::setPosition))
            }

            /**
             * Shows whole seconds, truncated, and adds the hours field only from one hour on.
             */
            private fun format(millis: Long): String {
                // Negative input shows as 00:00. For example, 65_000 ms gives 65 s and so "01:05",
                // while 3_725_000 ms gives 3725 s, which is 1 hour, and so "1:02:05".
                val seconds = millis.coerceAtLeast(0) / 1000
                val hours = seconds / 3600
                return if (hours > 0) {
                    String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                } else {
                    // Minutes are not capped here, but this branch is only reached below 3600 s,
                    // so they stay under 60.
                    String.format("%02d:%02d", seconds / 60, seconds % 60)
                }
            }
        }
    }
}
