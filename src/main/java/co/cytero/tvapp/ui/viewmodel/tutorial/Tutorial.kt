/*
 * Shows a one-time tutorial notification on a TV browse screen while the selected header row is
 * neither the EPG row nor the Settings row. The view turns header selections into Row values. The
 * view model maps each value to a show-or-hide flag, starts or stops a tick countdown, and sends
 * visibility back to the view on the main scheduler. The countdown's progress is kept in a
 * BehaviorSubject, so switching to EPG or Settings pauses it and switching away resumes it.
 * Shortly after tick 10, the view model disposes itself, which records in the Session that the
 * tutorial was shown.
 */
package co.cytero.tvapp.ui.viewmodel.tutorial

import android.widget.TextView

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.filterTrue
import co.cytero.extenstions.rx2.newChildDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.rx2.withLatestFrom
import co.cytero.extenstions.setVisible
import co.cytero.tvapp.ui.HeadersFragment
import co.cytero.tvapp.ui.MainFragment
import co.cytero.videoapp.R
import co.cytero.videoapp.data.Session

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

object Tutorial {

    interface ViewModel : Disposable {

        fun bind(view: View)

        /**
         * Only Epg and Settings hide the notification; every other selected row maps to Another.
         */
        sealed class Row {
            object Epg : Row()
            object Settings : Row()
            object Another : Row()
        }

        class Impl constructor(
                private val schedulers: SchedulersSet
        ) : BaseViewModel(), ViewModel {

            companion object {
                /**
                 * Ticks run from 0 to 10 inclusive, one every NOTIFICATION_INTERVAL milliseconds;
                 * tick 10 hides the notification and starts the dismissal.
                 */
                private const val NOTIFICATION_DURATION = 11L
                private const val NOTIFICATION_INTERVAL = 1000L
                private const val DISMISS_DELAY = 150L
            }

            private val disposables = newChildDisposable(this)

            override fun bind(view: View) {
                // If the flag is already set, nothing is subscribed and the view model is disposed
                // at once.
                if (Session.getInstance().wasTutorialNotificationShown()) {
                    dispose()
                } else {
                    showNotification(view)
                }
            }

            private fun showNotification(view: View) {
                // Remember that the tutorial was shown once this view model is disposed
                this += Observables.doOnDispose { Session.getInstance().setTutorialNotificationShown(true) }

                // Holds the last emitted tick, so a resumed countdown continues instead of
                // restarting.
                val currentTime = BehaviorSubject.createDefault(0L)
                // Nothing is shown until the first header selection arrives. distinctUntilChanged
                // keeps repeated Another selections from restarting the countdown, and switchMap
                // cancels a running countdown when EPG or Settings is selected.
                disposables += view.rowChanged
                        .map { it !is ViewModel.Row.Settings && it !is ViewModel.Row.Epg }
                        .distinctUntilChanged()
                        .withLatestFrom(currentTime)
                        .switchMap { (notificationNeeded, startTime) ->
                            if (notificationNeeded) {
                                // The countdown resumes from the stored tick. For example, if
                                // ticks 0 to 4 ran before a pause, startTime is 4 and the count is
                                // 7, so ticks 4 through 10 follow, the first one at once.
                                Observable.intervalRange(
                                        startTime,
                                        NOTIFICATION_DURATION - startTime,
                                        0L,
                                        NOTIFICATION_INTERVAL,
                                        TimeUnit.MILLISECONDS,
                                        schedulers.computation
                                )
                                        .doOnNext { currentTime.onNext(it) }
                                        .map { it != 10L }
                            } else {
                                // Hides the notification while leaving currentTime unchanged.
                                Observable.just(false)
                            }
                        }
                        .distinctUntilChanged()
                        .observeOn(schedulers.main)
                        .subscribeNoErrors(view::setNotificationVisibility)

                // Dismiss shortly after the last tick has hidden the notification
                disposables += currentTime
                        .filterTrue { it == 10L }
                        .debounce(DISMISS_DELAY, TimeUnit.MILLISECONDS, schedulers.computation)
                        .observeOn(schedulers.main)
                        .subscribeNoErrors { dispose() }
            }
        }

    }

    interface View {

        val rowChanged: Observable<ViewModel.Row>

        fun setNotificationVisibility(visible: Boolean)

        class Impl(
                view: android.view.View,
                fragment: BrowseSupportFragment
        ) : View {

            private val notification = view.find<TextView>(R.id.tutorial_notification)

            // Each subscriber registers its own selection listener on the headers fragment, which
            // is cast to HeadersFragment.
            override val rowChanged: Observable<ViewModel.Row> = Observable.create<ViewModel.Row> { emitter ->
                val headers = fragment.headersSupportFragment as HeadersFragment
                val listener = object : HeadersFragment.OnInterceptHeaderViewSelection {
                    override fun onInterceptHeaderViewSelection(
                            viewHolder: RowHeaderPresenter.ViewHolder,
                            row: Row
                    ) {
                        emitter.onNext(when (row) {
                            is MainFragment.EpgRow -> ViewModel.Row.Epg
                            is MainFragment.SettingsRow -> ViewModel.Row.Settings
                            else -> ViewModel.Row.Another
                        })
                    }
                }
                headers.addOnInterceptHeaderViewSelection(listener)

                // Unregisters the listener when the subscription is disposed.
                emitter.setCancellable { headers.removeOnInterceptHeaderViewSelection(listener) }
            }

            override fun setNotificationVisibility(visible: Boolean) {
                notification.setVisible(visible)
            }
        }

    }

}
