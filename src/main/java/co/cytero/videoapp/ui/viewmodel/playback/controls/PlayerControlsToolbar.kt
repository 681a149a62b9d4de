/*
 * Runs the player toolbar. View.Impl turns toolbar taps into Unit streams: back navigation, the
 * settings button, and the closing of either cast route dialog. It also sets the toolbar title and
 * builds the settings view. ViewModel.Impl subscribes to those streams. It shows the video title
 * only in landscape, passes cast-dialog closes on to hideSystemUi, and on each settings tap opens
 * a settings view model that emits hideSystemUi and is disposed when it is dismissed. All
 * subscriptions are registered through plusAssign, so disposing the view model ends them.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.content.DialogInterface
import android.widget.ImageButton

import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import androidx.mediarouter.app.MediaRouteDialogFactory

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.newChildDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.playback.settings.Settings
import co.cytero.videoapp.ui.viewmodel.playback.settings.SettingsViewModelFactory

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.appbar.MaterialToolbar
import com.jakewharton.rxbinding2.support.v7.widget.navigationClicks
import com.jakewharton.rxbinding2.view.clicks

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

object PlayerControlsToolbar {



    interface View {
        val backPressed: Observable<Unit>
        val settingsClicked: Observable<Unit>
        val castClosed: Observable<Unit>

        fun setTitle(title: String)

        fun createSettingsView(): Settings.View

        class Impl(
                private val toolbar: MaterialToolbar
        ) : View {

            private val castButton = toolbar.find<MediaRouteButton>(R.id.media_route_button)
            private val settingsButton = toolbar.find<ImageButton>(R.id.more_action)

            override val backPressed: Observable<Unit> = toolbar.navigationClicks()
            override val settingsClicked: Observable<Unit> = settingsButton.clicks()
            /**
             * A PublishSubject does not replay, so a dialog close only reaches subscribers that
             * are attached when it happens.
             */
            override val castClosed = PublishSubject.create<Unit>()

            init {
                // The custom factory swaps in the two fragment subclasses below, so closing the
                // chooser dialog or the controller dialog both emit castClosed.
                castButton.setDialogFactory(object : MediaRouteDialogFactory() {
                    override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {
                        val dialog = RouteChooserDialogFragment()
                        dialog.onDialogDismissed = { castClosed.onNext(Unit)  }

                        return dialog
                    }

                    override fun onCreateControllerDialogFragment(): MediaRouteControllerDialogFragment {
                        val dialog = RouteControllerDialogFragment()
                        dialog.onDialogDismissed = { castClosed.onNext(Unit)  }
                        return dialog
                    }
                })
                // This binds the button to the Cast framework's route selection, using the dialog
                // factory installed above.
                CastButtonFactory.setUpMediaRouteButton(toolbar.context, castButton)
            }

            override fun setTitle(title: String) {
                toolbar.title = title
            }

            override fun createSettingsView(): Settings.View {
                return Settings.View.Impl(toolbar)
            }

            class RouteControllerDialogFragment : MediaRouteControllerDialogFragment() {
                /**
                 * The callback is nulled after its first call, so each fragment instance reports
                 * at most one dismissal even if onDismiss runs again.
                 */
                var onDialogDismissed: (() -> Unit)? = null

                override fun onDismiss(dialog: DialogInterface) {
                    // super runs first, so the library finishes its own dismissal handling before
                    // the callback emits.
                    super.onDismiss(dialog)
                    dismissInternal()
                }

                private fun dismissInternal() {
                    onDialogDismissed?.invoke()
                    onDialogDismissed = null
                }
            }

            class RouteChooserDialogFragment : MediaRouteChooserDialogFragment() {
                var onDialogDismissed: (() -> Unit)? = null

                override fun onDismiss(dialog: DialogInterface) {
                    super.onDismiss(dialog)
                    dismissInternal()
                }

                private fun dismissInternal() {
                    onDialogDismissed?.invoke()
                    onDialogDismissed = null
                }
            }
        }
    }

    interface ViewModel : Disposable, AddDisposable {
        val backPressed: Observable<Unit>
        val hideSystemUi: Observable<Unit>

        class Impl(
                view: View,
                factory: SettingsViewModelFactory,
                schedulers: SchedulersSet,
                playingVideoEntity: PlayingVideoEntity,
                landscape: Observable<Boolean>
        ) : BaseViewModel(), ViewModel {

            // The view's back stream is exposed as is, with no scheduler switch or filtering.
            override val backPressed: Observable<Unit> = view.backPressed
            override val hideSystemUi = PublishSubject.create<Unit>()

            init {
                // distinctUntilChanged skips repeated values, so true, true, false sets the title
                // once and then clears it to "". Title updates run on the main scheduler because
                // they touch the toolbar.
                plusAssign(
                    landscape
                            .distinctUntilChanged()
                            .observeOn(schedulers.main)
                            .subscribeNoErrors { isLandscape ->
                                view.setTitle(if (isLandscape) playingVideoEntity.title else "")
                            }
                )

                // Every cast dialog close is forwarded into hideSystemUi.
                plusAssign(
                        view.castClosed.subscribeNoErrors(hideSystemUi)
                )

                // The child container holds the settings view models that are currently open, so
                // clearing it disposes them without touching the other subscriptions.
                val disposables = newChildDisposable()

                plusAssign(
                        view.settingsClicked
                                .observeOn(schedulers.main)
                                .subscribeNoErrors {
                                    // Each tap builds a fresh settings view and model. Two taps
                                    // before a dismissal leave two models in the container, and
                                    // one dismissal clears both.
                                    val model = factory.createSettings(view.createSettingsView(), playingVideoEntity)

                                    // On dismissal, hideSystemUi fires first, then the container
                                    // is cleared, which also disposes this subscription through
                                    // the model.
                                    val disposable = model.dismissed.subscribeNoErrors {
                                        hideSystemUi.onNext(Unit)
                                        disposables.clear()
                                    }
                                    // Attaching the subscription to the model ties its lifetime to
                                    // the model's disposal.
                                    model += disposable

                                    disposables += model
                                }
                )
            }
        }
    }
}
