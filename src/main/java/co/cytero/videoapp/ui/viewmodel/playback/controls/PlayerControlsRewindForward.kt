/*
 * Turns taps on the rewind and forward buttons into 15-second seeks on the player. Both click
 * streams are merged as signed steps and paired with the player's latest progress, and the target
 * is clamped before seekTo. The buttons are shown on construction and hidden on dispose.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import co.cytero.core.data.playback.player.BaseVideoPlayer
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.setVisible
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.rx2.withLatestFrom
import co.cytero.videoapp.R
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** Rewind and forward buttons: seek 15 s back or on, kept within the video. */
object PlayerControlsRewindForward {
    /**
     * The step is in milliseconds, the same unit as progress and seekTo.
     */
    private const val STEP_MILLIS = 15_000L

    interface View {
        val rewindClicked: Observable<Unit>
        val forwardClicked: Observable<Unit>

        fun setVisible(visible: Boolean)

        class Impl(view: android.view.View) : View {
            private val rewind = view.find<android.view.View>(R.id.btn_rewind)
            private val forward = view.find<android.view.View>(R.id.btn_forward)
            override val rewindClicked = rewind.clicks()
            override val forwardClicked = forward.clicks()

            override fun setVisible(visible: Boolean) {
                rewind.setVisible(visible)
                forward.setVisible(visible)
            }
        }
    }

    interface ViewModel : Disposable {
        class Impl(view: View, player: BaseVideoPlayer) : BaseViewModel(), ViewModel {
            init {
                view.setVisible(true)
                plusAssign(Observables.doOnDispose { view.setVisible(false) })
                plusAssign(Observable.merge(view.rewindClicked.map { -STEP_MILLIS }, view.forwardClicked.map { STEP_MILLIS })
                    .withLatestFrom(player.progress)
                    .subscribeNoErrors { (step, progress) ->
                        val target = (progress.position + step).coerceAtLeast(0)
                        // The target is floored at zero and capped at the duration only when that
                        // is known, meaning above zero. For example, at 10 s a rewind gives -5 s
                        // and so 0, and at 90 s of 100 s a forward gives 105 s and so 100 s.
                        player.seekTo(if (progress.duration > 0) target.coerceAtMost(progress.duration) else target)
                    })
            }
        }
    }
}
