/*
 * Drives the play/pause button and the buffering indicator from a stream of PlayerStateViewData,
 * and turns taps into pause or resume calls on the player. View.Impl only maps these calls onto
 * the button and spinner views. ViewModel.Impl wires them up in init and hides both on dispose.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.widget.Button
import co.cytero.common.schedulers.SchedulersSet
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

/** The play/pause button and the buffering spinner; live events show only the spinner. */
object PlayerControlsPlayPause {
    interface View {
        val clicked: Observable<Unit>

        fun setButtonVisible(visible: Boolean)
        fun setPlaying(playing: Boolean)
        fun setBuffering(buffering: Boolean)

        class Impl(view: android.view.View, private val bufferingView: android.view.View) : View {
            private val button = view.find<Button>(R.id.btn_play_pause)
            override val clicked = button.clicks()

            override fun setButtonVisible(visible: Boolean) = button.setVisible(visible)

            override fun setPlaying(playing: Boolean) =
                button.setText(if (playing) R.string.playback_pause else R.string.playback_play)

            override fun setBuffering(buffering: Boolean) = bufferingView.setVisible(buffering)
        }
    }

    interface ViewModel : Disposable {
        class Impl(
            view: View,
            schedulers: SchedulersSet,
            states: Observable<PlayerStateViewData>,
            player: BaseVideoPlayer,
            showOnlyBuffering: Boolean
        ) : BaseViewModel(), ViewModel {
            init {
                // With showOnlyBuffering the button stays hidden, yet the spinner still follows
                // the state.
                view.setButtonVisible(!showOnlyBuffering)
                // Disposing hides both controls, so none stay on screen after the model is gone.
                plusAssign(Observables.doOnDispose {
                    view.setButtonVisible(false)
                    view.setBuffering(false)
                })
                // Each state sets the spinner and the button label. Buffering counts as playing,
                // so the button then reads pause.
                plusAssign(states.observeOn(schedulers.main).subscribeNoErrors {
                    view.setBuffering(it == PlayerStateViewData.Buffering)
                    view.setPlaying(it.isPlaying())
                })
                // A tap pauses a playing (or buffering) video and resumes any other.
                plusAssign(view.clicked.withLatestFrom(states).subscribeNoErrors { (_, state) ->
                    if (state.isPlaying()) player.pause() else player.resume()
                })
            }

            /**
             * For example, Pausing, Idle and Ended are not playing, so a tap in any of them calls
             * resume.
             */
            private fun PlayerStateViewData.isPlaying() =
                this == PlayerStateViewData.Playing || this == PlayerStateViewData.Buffering
        }
    }
}
