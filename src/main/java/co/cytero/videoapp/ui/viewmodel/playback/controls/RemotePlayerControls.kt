/*
 * Builds the on-screen controls for a remote video player and rebinds them each time the
 * controller reports a different player. View.Impl inflates the controls layout into a container
 * and creates sub-views over that same container. ViewModel.Impl watches the controller's player
 * stream on the main scheduler. Each emission clears the previous bindings, and a present player
 * gets play/pause plus either a live time bar or the seek bar, position labels and rewind/forward
 * controls. Disposing the view model also destroys the view, which removes the inflated layout.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import android.view.ViewGroup
import android.widget.ImageButton
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.playback.RemotePlaybackController
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.inflate
import co.cytero.extenstions.setVisibilityWithFade
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.newChildDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import com.gojuno.koptional.Some
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

object RemotePlayerControls {

    interface View {

        val fullscreenClicked: Observable<Unit>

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

            private val controlsView = controlsContainer.inflate(R.layout.view_playback_exo_player_controls)

            private val fullscreenButton: ImageButton = controlsView.find(R.id.btn_fullscreen)

            override val fullscreenClicked = fullscreenButton.clicks()

            init {

                // Each Impl adds one copy of the layout to the container, and destroy removes that
                // same copy, so the two must stay paired.
                controlsContainer.addView(controlsView)

                controlsView.setVisibilityWithFade(true)
            }

            override fun destroy() {

                controlsContainer.removeView(controlsView)
            }

            // Play/pause is the only sub-view here that also receives the buffering view.
            override fun createControlsPlayPause(): PlayerControlsPlayPause.View {

                return PlayerControlsPlayPause.View.Impl(
                        controlsContainer,
                        bufferingView)
            }

            override fun createControlsPositionLabels(): PlayerControlsPositionLabels.View {

                return PlayerControlsPositionLabels.View.Impl(controlsContainer)
            }

            override fun createControlsTimeBar(): PlayerControlsTimeBar.View {

                return PlayerControlsTimeBar.View.Impl(controlsContainer)
            }

            override fun createControlsTimeBarLive(): PlayerControlsTimeBarLive.View {

                return PlayerControlsTimeBarLive.View.Impl(controlsContainer)
            }

            override fun createControlsRewindForward(): PlayerControlsRewindForward.View {

                return PlayerControlsRewindForward.View.Impl(controlsContainer)
            }
        }
    }

    interface ViewModel :
            Disposable,
            AddDisposable {

        val fullscreenClicked: Observable<Unit>

        class Impl(
                private val view: View,
                private val playingVideoEntity: PlayingVideoEntity,
                playbackController: RemotePlaybackController,
                schedulersSet: SchedulersSet,
                private val factory: PlayerControlsViewModelFactory

        ) : BaseViewModel(), ViewModel {

            // Forwarded straight from the view, so fullscreen clicks do not depend on which player
            // is bound and keep flowing when the player changes.
            override val fullscreenClicked = view.fullscreenClicked

            private val playerDisposable = newChildDisposable()

            // Holds the control view models of the currently bound player; it is cleared on every
            // player emission so controls of an old player do not stay bound to it.
            private val controls = newChildDisposable()

            init {

                // Wraps view.destroy() in a disposable owned by this view model, so disposing the
                // view model removes the inflated controls layout.
                plusAssign(Observables.doOnDispose { view.destroy() })

                // distinctUntilChanged drops repeats of the same value so the controls are not
                // torn down and rebuilt needlessly; observeOn main because binding creates and
                // touches Android views.
                val player = playbackController.remoteVideoPlayer
                        .distinctUntilChanged()
                        .observeOn(schedulersSet.main)

                plusAssign(player.subscribeNoErrors {

                    // Both holders are cleared before the type check, so an empty value, meaning
                    // no remote player, leaves no controls bound at all.
                    playerDisposable.clear()

                    controls.clear()

                    if (it is Some<RemoteVideoPlayer>) {

                        bindPlayer(playerDisposable, it.value)
                    }
                })
            }

            private fun bindPlayer(disposable: AddDisposable, player: RemoteVideoPlayer) {

                controls.clear()

                // Raw player status is reduced to RemoteVideoPlayerState values and deduplicated,
                // so play/pause only sees actual changes of state.
                val states = player.status
                        .map(RemoteVideoPlayerState.Companion::getState)
                        .distinctUntilChanged()

                // Decided once per bind from the entity type, not from the player, so a live
                // entity always gets the live layout.
                val live = playingVideoEntity is PlayingVideoEntity.LiveEvent

                controls += factory.createControlsPlayPause(
                        view.createControlsPlayPause(),
                        player,
                        states,
                        live)

                // Live events get a live time bar instead of seek and position controls
                if (live) {

                    controls += factory.createControlsTimeBarLive(
                            view.createControlsTimeBarLive())

                } else {

                    val timeBar = factory.createControlsTimeBar(
                            view.createControlsTimeBar(),
                            player)

                    // Labels are fed from the time bar's own duration and position streams, so the
                    // time bar view model must be created before them; it is added to controls
                    // after the labels.
                    controls += factory.createControlsPositionLabels(
                            view.createControlsPositionLabels(),
                            timeBar.duration,
                            timeBar.position)

                    controls += timeBar

                    // Rewind and forward act on the player directly rather than through the time
                    // bar.
                    controls += factory.createControlsRewindForward(
                            view.createControlsRewindForward(),
                            player)
                }
            }
        }
    }
}
