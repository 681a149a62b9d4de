/*
 * Keeps a SeekBar in step with the player and seeks when the user lets go of it. View.Impl turns
 * the bar's change events into touch, drag and release streams. ViewModel.Impl feeds the player's
 * duration and position to the bar, stops the position feed while the bar is held so the thumb
 * follows the finger, and seeks to the release point. It also exposes the duration, the shown
 * position and the touch state for other controls.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.widget.SeekBar
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.playback.player.BaseVideoPlayer
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import com.jakewharton.rxbinding2.widget.RxSeekBar
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** The seek bar (milliseconds): follows the player, and seeks where the user lets it go. */
object PlayerControlsTimeBar {
    interface View {
        /** true when the user takes hold of the bar, false when they let go. */
        val touched: Observable<Boolean>
        /** Positions the user drags the bar to. */
        val scrubbed: Observable<Long>
        /** The position where the user let go. */
        val released: Observable<Long>

        fun setVisible(visible: Boolean)
        fun setDuration(duration: Long)
        fun setPosition(position: Long)

        class Impl(view: android.view.View) : View {
            private val bar = view.find<SeekBar>(R.id.time_bar)
            // The bar has one listener, so all streams share one subscription.
            private val events = RxSeekBar.changeEvents(bar).skipInitialValue().share()

            override val touched: Observable<Boolean> = events
                .filter { it is SeekBarStartChangeEvent || it is SeekBarStopChangeEvent }
                .map { it is SeekBarStartChangeEvent }
            override val scrubbed: Observable<Long> = events.ofType(SeekBarProgressChangeEvent::class.java)
                .filter { it.fromUser() }
                .map { it.progress().toLong() }
            override val released: Observable<Long> = events.ofType(SeekBarStopChangeEvent::class.java)
                .map { bar.progress.toLong() }

            override fun setVisible(visible: Boolean) {
                // INVISIBLE keeps the bar's space in the layout while it is hidden.
                bar.visibility = if (visible) android.view.View.VISIBLE else android.view.View.INVISIBLE
            }

            override fun setDuration(duration: Long) {
                bar.max = duration.toInt()
            }

            override fun setPosition(position: Long) {
                bar.progress = position.toInt()
            }
        }
    }

    interface ViewModel : Disposable {
        val duration: Observable<Long>
        /** The player's position, or the dragged one while the bar is held. */
        val position: Observable<Long>
        val inTouch: Observable<Boolean>

        class Impl(
            view: View,
            schedulers: SchedulersSet,
            player: BaseVideoPlayer
        ) : BaseViewModel(), ViewModel {
            override val inTouch: Observable<Boolean> = view.touched
            override val duration: Observable<Long> = player.progress
                .map { it.duration.coerceAtLeast(0) }
                .distinctUntilChanged()
            // startWith(false) makes this follow the player before any touch. Holding the bar
            // switches to the dragged values, and letting go switches back.
            override val position: Observable<Long> = inTouch.startWith(false)
                .switchMap { held -> if (held) view.scrubbed else player.progress.map { it.position } }

            init {
                view.setVisible(true)
                plusAssign(Observables.doOnDispose { view.setVisible(false) })
                plusAssign(duration.observeOn(schedulers.main).subscribeNoErrors(view::setDuration))
                plusAssign(inTouch.startWith(false)
                    .switchMap { held -> if (held) Observable.empty() else player.progress.map { it.position } }
                    .observeOn(schedulers.main)
                    .subscribeNoErrors(view::setPosition))
                // The seek happens once, at release, and dragging alone never moves the player.
                plusAssign(view.released.subscribeNoErrors(player::seekTo))
            }
        }
    }
}
