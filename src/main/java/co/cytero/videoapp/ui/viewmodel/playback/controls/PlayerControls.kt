/*
 * Builds the player's control widgets and swaps them whenever playback moves between local and
 * remote. The view model watches the landscape stream, switches to the controller's enabled state,
 * and on each value throws away the previous controls and asks the factory for new local or remote
 * controls plus toolbar controls. Their events are forwarded into the view model's own subjects.
 * View.Impl supplies the view halves, all built on one shared container and buffering view.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.view.ViewGroup

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.playback.LocalPlaybackController
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.newChildDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R

import com.google.android.material.appbar.MaterialToolbar

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Абстракция для управления контролами плеера.
 *
 * [ViewModel] отображает и скрывает все остальные контролы, а так же отображает контролы тулбара.
 */
object PlayerControls {
    interface View {
        fun destroy()

        fun createLocalPlayerControlsView(): LocalPlayerControls.View
        fun createRemotePlayerControlsView(): RemotePlayerControls.View
        fun createToolbarView(): PlayerControlsToolbar.View

        class Impl(
            private val controlsContainer: ViewGroup,
            private val bufferingView: android.view.View
        ): View {
            override fun destroy() {
                // Removes every child of the shared container; the view model triggers this from
                // its dispose hook.
                controlsContainer.removeAllViews()
            }

            override fun createRemotePlayerControlsView(): RemotePlayerControls.View {
                return RemotePlayerControls.View.Impl(controlsContainer, bufferingView)
            }

            override fun createLocalPlayerControlsView(): LocalPlayerControls.View {
                return LocalPlayerControls.View.Impl(controlsContainer, bufferingView)
            }

            override fun createToolbarView(): PlayerControlsToolbar.View {
                // The toolbar is found by id inside the container; the view model calls this only
                // after creating the local or remote controls view.
                return PlayerControlsToolbar.View.Impl(
                    controlsContainer.find<MaterialToolbar>(R.id.toolbar))
            }
        }
    }

    interface ViewModel : Disposable {
        val backPressed: Observable<Unit>
        val hideSystemUi: Observable<Unit>
        val orientationChangeRequested: Observable<Unit>

        class Impl(
            view: PlayerControls.View,
            factory: PlayerControlsViewModelFactory,
            controller: LocalPlaybackController,
            schedulers: SchedulersSet,

            playingVideoEntity: PlayingVideoEntity,
            landscape: Observable<Boolean>
        ): BaseViewModel(), ViewModel {
            // Publish subjects replay nothing, so a subscriber only sees events emitted after it
            // subscribes.
            override val backPressed: PublishSubject<Unit> = PublishSubject.create<Unit>()
            override val hideSystemUi: PublishSubject<Unit> = PublishSubject.create<Unit>()
            override val orientationChangeRequested: PublishSubject<Unit> = PublishSubject.create<Unit>()

            init {
                // Registered first, so disposing this view model also runs view.destroy.
                this += Observables.doOnDispose { view.destroy() }
                // Holds only the current set of controls and is cleared on every switch.
                val disposables = this.newChildDisposable()
                // Each landscape emission restarts the inner stream, so the same enabled value is
                // handled again. For example, landscape true then false with the controller
                // staying enabled rebuilds the local controls twice.
                this += landscape
                    .switchMap { controller.isEnabled().distinctUntilChanged() }
                    .observeOn(schedulers.main)
                    .subscribeNoErrors { playingLocally ->
                        disposables.clear()
                        disposables += if (playingLocally) {
                            factory.createLocalPlayerControls(
                                view.createLocalPlayerControlsView(),
                                playingVideoEntity
                            ).let {
                                // The forwarding subscription is owned by the controls object, so
                                // it ends when they are disposed.
                                it += it.fullscreenClicked subscribeNoErrors orientationChangeRequested
                                it
                            }
                        } else {
                            factory.createRemotePlayerControls(
                                view.createRemotePlayerControlsView(),
                                playingVideoEntity
                            ).let {
                                it += it.fullscreenClicked subscribeNoErrors orientationChangeRequested
                                it
                            }
                        }
                        // A fresh toolbar is built on every switch and gets the landscape stream
                        // directly.
                        disposables += factory.createToolbarControls(
                            view.createToolbarView(),
                            playingVideoEntity,
                            landscape
                        ).let {
                            it += it.backPressed subscribeNoErrors backPressed
                            it += it.hideSystemUi subscribeNoErrors hideSystemUi
                            it
                        }
                    }
            }
        }
    }
}
