/*
 * Builds the on-screen controls for local video playback and decides when they are shown. The View
 * inflates one controls layout into the given container and hands out sub-views that all bind to
 * that layout. The ViewModel pairs each sub-view with a factory-made view model fed by one shared
 * player state stream. Play/pause lasts for the whole session, while the seek controls are torn
 * down when an ad starts and rebuilt when it ends. Visibility flows through one subject fed by
 * taps and an auto-hide timer, and is applied on the main scheduler.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.view.ViewGroup
import android.widget.ImageButton
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.playback.LocalPlaybackController
import co.cytero.core.data.playback.ads.AdsController
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.inflate
import co.cytero.extenstions.setVisibilityWithFade
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.filterTrue
import co.cytero.extenstions.rx2.newChildDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object LocalPlayerControls {
    /**
     * The controls auto-hide only after staying visible this long with no state change while
     * playing and untouched.
     */
    private const val HIDE_CONTROLS_DELAY_SECONDS = 3L

    interface View {
        val onControlsClicked: Observable<Unit>
        val fullscreenClicked: Observable<Unit>

        fun setControlsVisibility(visible: Boolean)
        fun createControlsPlayPause(): PlayerControlsPlayPause.View
        fun createControlsPositionLabels(): PlayerControlsPositionLabels.View
        fun createControlsRewindForward(): PlayerControlsRewindForward.View
        fun createControlsTimeBar(): PlayerControlsTimeBar.View
        fun createControlsTimeBarLive(): PlayerControlsTimeBarLive.View
        fun destroy()

        class Impl(
            private val controlsContainer: ViewGroup,
            private val bufferingView: android.view.View
        ) : View {
            // Inflated once and shared, so every create* call builds a sub-view over these same
            // widgets rather than a new layout.
            private val controlsView = controlsContainer.inflate(
                R.layout.view_playback_exo_player_controls
            )

            // Taps anywhere on the container, not only on the controls layout, feed the show/hide
            // toggle.
            override val onControlsClicked = controlsContainer.clicks()
            private val fullscreenButton = controlsView.find<ImageButton>(
                R.id.btn_fullscreen
            )

            override val fullscreenClicked = fullscreenButton.clicks()

            init {
                controlsContainer.addView(controlsView)
                setControlsVisibility(true)
            }

            override fun setControlsVisibility(visible: Boolean) {
                controlsView.setVisibilityWithFade(visible)
            }

            override fun destroy() {
                controlsContainer.removeView(controlsView)
            }

            override fun createControlsPlayPause(): PlayerControlsPlayPause.View {
                return PlayerControlsPlayPause.View.Impl(controlsView, bufferingView)
            }

            override fun createControlsPositionLabels(): PlayerControlsPositionLabels.View {
                return PlayerControlsPositionLabels.View.Impl(controlsView)
            }

            override fun createControlsTimeBar(): PlayerControlsTimeBar.View {
                return PlayerControlsTimeBar.View.Impl(controlsView)
            }

            override fun createControlsTimeBarLive(): PlayerControlsTimeBarLive.View {
                return PlayerControlsTimeBarLive.View.Impl(controlsView)
            }

            override fun createControlsRewindForward(): PlayerControlsRewindForward.View {
                return PlayerControlsRewindForward.View.Impl(controlsView)
            }
        }
    }

    interface ViewModel : Disposable, AddDisposable {
        val fullscreenClicked: Observable<Unit>

        class Impl(
            view: View,
            playingVideoEntity: PlayingVideoEntity,
            playbackController: LocalPlaybackController,
            schedulers: SchedulersSet,
            factory: PlayerControlsViewModelFactory,
            adsController: AdsController
        ) : BaseViewModel(), ViewModel {
            // Passed straight through, so this view model takes no action of its own on fullscreen
            // taps.
            override val fullscreenClicked = view.fullscreenClicked

            private val controls = newChildDisposable(this)

            init {
                // Single source of shown/hidden: taps and the auto-hide timer both push into it,
                // and its values feed back into both the toggle and the timer.
                val controlsVisibility = PublishSubject.create<Boolean>()
                val timeBarInTouch = PublishSubject.create<Boolean>()
                val player = playbackController.player
                // Shared with replay(1) so play/pause and the auto-hide combineLatest use one
                // upstream and a late subscriber gets the current state at once, instead of
                // combineLatest waiting for the next change.
                val states = player.state
                    .map(playerStateViewDataMapper)
                    .distinctUntilChanged()
                    .replay(1)
                    .refCount()

                val isLiveEvent =
                    playingVideoEntity is PlayingVideoEntity.LiveEvent

                // Ties view.destroy(), which removes the inflated layout from the container, to
                // this view model's disposables.
                plusAssign(Observables.doOnDispose { view.destroy() })

                // Added to controls directly rather than to the child below, so it survives ad
                // transitions.
                controls += factory.createControlsPlayPause(
                    view.createControlsPlayPause(),
                    player,
                    states,
                    isLiveEvent
                )

                // Child of controls holding only the controls rebuilt around ads, so clear() drops
                // them while play/pause keeps running.
                val disposables = newChildDisposable(controls)
                // distinctUntilChanged makes the branch run once per transition: the first non-ad
                // value builds the seek controls, each ad start clears them, and each ad end
                // builds a fresh set.
                controls += adsController.state.map { it != AdsController.AdState.Idle }
                    .distinctUntilChanged()
                    .observeOn(schedulers.main)
                    .subscribeNoErrors { isAdPlaying ->
                        if (isAdPlaying) {
                            // The time bar that could report a touch is about to be disposed, so a
                            // stale true left here would block auto-hide indefinitely.
                            timeBarInTouch.onNext(false)
                            disposables.clear()
                        } else {
                            if (isLiveEvent) {
                                // The live layout has no touch-reporting bar, so any touch state
                                // left from an earlier bar is reset.
                                timeBarInTouch.onNext(false)
                                disposables += factory.createControlsTimeBarLive(
                                    view.createControlsTimeBarLive()
                                )
                            } else {
                                // The time bar view model supplies the duration and position that
                                // the labels display, and is itself added to disposables so it is
                                // cleared with them.
                                factory.createControlsTimeBar(
                                    view.createControlsTimeBar(),
                                    player
                                ).let { viewModel ->
                                    disposables += factory.createControlsPositionLabels(
                                        view.createControlsPositionLabels(),
                                        viewModel.duration,
                                        viewModel.position
                                    )
                                    // Forwarding touches into timeBarInTouch keeps the controls on
                                    // screen while the user drags the bar.
                                    disposables += viewModel.inTouch.subscribeNoErrors(timeBarInTouch)
                                    disposables += viewModel
                                }
                                disposables += factory.createControlsRewindForward(
                                    view.createControlsRewindForward(),
                                    player
                                )
                            }
                        }
                    }

                // startWith(false) starts the controls hidden; observeOn(main) is needed because
                // the hide signal comes off the computation scheduler after the debounce.
                plusAssign(
                    controlsVisibility.startWith(false)
                        .distinctUntilChanged()
                        .observeOn(schedulers.main)
                        .subscribeNoErrors(view::setControlsVisibility)
                )

                // A tap toggles the controls; visible controls hide after a delay unless paused or the time bar is touched
                plusAssign(
                    Observable.merge(
                        view.onControlsClicked, adsController.tapped
                    )
                        .withLatestFrom(
                            controlsVisibility.startWith(false),
                            BiFunction { _: Unit, visible -> !visible }
                        )
                        .mergeWith(
                            Observable.combineLatest(
                                controlsVisibility,
                                timeBarInTouch.startWith(false),
                                states,
                                Function3<Boolean, Boolean, PlayerStateViewData, Boolean> { visible, inTouch, state ->
                                    visible.takeIf {
                                        // Example: a tap at 0 s pushes true here; if the player
                                        // keeps playing and the bar stays untouched, the debounce
                                        // releases it at 3 s and false hides the controls. If
                                        // playback pauses at 1 s this yields false, which is
                                        // released at 4 s but filtered out, so the controls stay
                                        // until the next tap; any change inside the window
                                        // restarts the 3 s.
                                        state != PlayerStateViewData.Pausing && !inTouch
                                    } ?: false
                                }
                            )
                                .debounce(HIDE_CONTROLS_DELAY_SECONDS, TimeUnit.SECONDS,
                                    schedulers.computation
                                )
                                .filterTrue()
                                .map { false }
                        )
                        .subscribeNoErrors(controlsVisibility::onNext)
                )
            }
        }
    }
}
