/*
 * Builds a video playback screen from two parts: a view that hosts an ExoPlayer PlayerView, a
 * preview image and a controls container, and a view model that connects the local playback
 * controller and the activity and orientation streams to that view. The view model does all its
 * work in init. It binds the ad view provider, attaches the player, shows the thumbnail and
 * creates the controls view model. It then subscribes to back presses, system UI requests,
 * rotation requests, sensor orientation, activity visibility, player errors and the enabled state.
 * Every subscription is added to the view model, so disposing it tears everything down together.
 */
package co.cytero.videoapp.ui.viewmodel.playback.widgets

import android.view.ViewGroup

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.api.model.Thumbnail
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.platform.OrientationSource
import co.cytero.core.data.playback.LocalPlaybackController
import co.cytero.core.data.playback.ads.BindableAdViewProviderWrapper
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.core.util.ActivityHolder
import co.cytero.core.util.ScreenConfiguration
import co.cytero.extenstions.DO_NOTHING
import co.cytero.extenstions.find
import co.cytero.extenstions.inflate
import co.cytero.extenstions.layoutParams
import co.cytero.extenstions.setInvisible
import co.cytero.extenstions.setVisible
import co.cytero.extenstions.show
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.filterTrue
import co.cytero.extenstions.rx2.mapToLatestFrom
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.rx2.withLatestFrom
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.view.CyteroImageView
import co.cytero.videoapp.ui.viewmodel.playback.PlaybackViewModelFactory
import co.cytero.videoapp.ui.viewmodel.playback.controls.PlayerControls

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.ui.PlayerView

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

object PlaybackWidget {

    interface View {

        val adViewProvider: AdsLoader.AdViewProvider

        fun initPlayer(player: Player)
        fun updatePlayer(landscape: Boolean)
        fun provideControlsView(): PlayerControls.View
        fun setPreview(thumbnail: Thumbnail?)
        fun setPlayerEnabled(enable: Boolean)
        fun destroy()

        class Impl(
            private val parent: ViewGroup
        ) : View {

            // The inflated layout is added to parent in init and removed in destroy, so each Impl
            // owns exactly one child of parent for its lifetime.
            private val view = parent.inflate(
                R.layout.view_playback_widget_player
            ) as ViewGroup
            private val playerView = view.find<PlayerView>(R.id.player_view)
            private val controlsView = view.find<ViewGroup>(R.id.view_player_controls)
            private val previewView = view.find<CyteroImageView>(R.id.video_preview)
            private val bufferingView = view.find<android.view.View>(R.id.player_buffering)

            // PlayerView implements AdsLoader.AdViewProvider, so the player view itself supplies
            // the surface the ads loader draws into.
            override val adViewProvider: AdsLoader.AdViewProvider get() = playerView

            init {
                parent.addView(view)
            }

            override fun initPlayer(player: Player) {
                playerView.player = player
            }

            override fun setPreview(thumbnail: Thumbnail?) {
                previewView.showThumbnail(thumbnail)
            }

            override fun destroy() {
                // Detaches the player before the layout is removed, so the discarded PlayerView no
                // longer holds a reference to the player.
                playerView.player = null
                parent.removeView(view)
            }

            // The player and the preview always have opposite visibility: the thumbnail is shown
            // exactly while the player is disabled.
            override fun setPlayerEnabled(enable: Boolean) {
                if (enable) {
                    playerView.show()
                } else {
                    playerView.setInvisible()
                }
                previewView.setVisible(!enable)
            }

            override fun updatePlayer(landscape: Boolean) {
                playerView.apply {
                    layoutParams {
                        // Landscape fills the parent's height. Portrait sets the height to 0 and
                        // leaves the size to the layout's other parameters.
                        height = if (landscape) ViewGroup.LayoutParams.MATCH_PARENT else 0
                    }
                }
            }

            override fun provideControlsView(): PlayerControls.View {
                // Builds a new controls view over the same container and buffering view on every
                // call. The view model calls this once.
                return PlayerControls.View.Impl(
                    controlsContainer = controlsView,
                    bufferingView = bufferingView
                )
            }
        }
    }

    interface ViewModel : Disposable {

        class Impl(
            playingVideoEntity: PlayingVideoEntity,
            private val view: PlaybackWidget.View,
            activityHolder: ActivityHolder,
            controller: LocalPlaybackController,
            schedulers: SchedulersSet,
            orientationSource: OrientationSource,
            adViewProvider: BindableAdViewProviderWrapper,
            factory: PlaybackViewModelFactory
        ) : BaseViewModel(),
            ViewModel {

            init {
                // Bound before anything else and unbound in the dispose action below, so ads can
                // only use this view's PlayerView while the view model is alive.
                adViewProvider.bind(view.adViewProvider)

                val videoPlayer = controller.player
                view.initPlayer(videoPlayer.player)
                view.setPreview(playingVideoEntity.video.thumbnail)

                // This stream is not shared. Each consumer below maps onConfigurationChange
                // separately and only sees values from configuration changes.
                val isLandscape = activityHolder.onConfigurationChange
                    .map { it.orientation == ScreenConfiguration.Orientation.Landscape }

                // Registered first, so disposing the view model also unbinds the ad provider and
                // removes the layout.
                this += Observables.doOnDispose {
                    adViewProvider.unbind()
                    view.destroy()
                }

                val playerControlsViewModel = factory.createPlayerControls(
                    view = view.provideControlsView(),
                    playingVideoEntity = playingVideoEntity,
                    isLandscape = isLandscape
                )

                // A back press from either the controls or the system both finish the activity and
                // tell the controller the UI was closed. Delivery is moved to the main thread for
                // the activity calls.
                val backPressed = Observable.merge(
                    playerControlsViewModel.backPressed,
                    activityHolder.systemBackPressed
                ).observeOn(schedulers.main)
                this += backPressed.subscribeNoErrors {
                    activityHolder.finish()
                    controller.handleUiClosed()
                }

                // Each trigger is replaced by the latest landscape flag. For example, becoming
                // Visible while in portrait maps to false, so the system UI is left alone.
                val hideSystemUi = Observable.merge(
                    playerControlsViewModel.hideSystemUi,
                    activityHolder.visibilityState.filterTrue { it == ActivityHolder.VisibilityState.Visible }
                ).mapToLatestFrom(isLandscape).observeOn(schedulers.main)

                this += hideSystemUi.subscribeNoErrors {
                    if (it) {
                        activityHolder.hideSystemUI()
                    }
                }

                // Rotation toggles: from landscape the activity requests portrait, otherwise it
                // requests landscape.
                val requestRotation = playerControlsViewModel.orientationChangeRequested.mapToLatestFrom(isLandscape)
                this += requestRotation.subscribeNoErrors {
                    if (it) {
                        activityHolder.requestOrientationPortrait()
                    } else {
                        activityHolder.requestOrientationLandscape()
                    }
                }


                // The controls view model is disposed together with this one.
                this += playerControlsViewModel

                // Repeated configuration changes with the same orientation are dropped. Each real
                // change resizes the player, hiding the system UI in landscape and showing it in
                // portrait.
                this += isLandscape.distinctUntilChanged().observeOn(schedulers.main)
                    .subscribeNoErrors {
                        view.updatePlayer(it)
                        if (it) {
                            activityHolder.hideSystemUI()
                        } else {
                            activityHolder.showSystemUI()
                        }
                    }

                this += videoPlayer.error.subscribeNoErrors(PlaybackErrorHandler)

                this += activityHolder.visibility
                    .distinctUntilChanged()
                    .subscribeNoErrors(PlaybackVisibilityHandler(controller))

                // Sensor readings drive screen rotation. The skipWhile drops readings until one
                // agrees with the current screen orientation. For example, on a landscape screen a
                // Portrait reading is skipped until LandscapeLeft or LandscapeReverse arrives, and
                // after that every reading passes. The debounce means a reading only takes effect
                // once no new distinct reading arrives within the window.
                this += orientationSource.orientation
                    .distinctUntilChanged()
                    .withLatestFrom(isLandscape)
                    // ignore sensor orientations until one matches the current screen orientation
                    .skipWhile { (orientation, landscape) ->
                        if (landscape) {
                            orientation != OrientationSource.Orientation.LandscapeReverse &&
                                    orientation != OrientationSource.Orientation.LandscapeLeft
                        } else {
                            orientation != OrientationSource.Orientation.Portrait &&
                                    orientation != OrientationSource.Orientation.PortraitReverse
                        }
                    }
                    .debounce(SCREEN_ROTATION_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS, schedulers.computation)
                    .observeOn(schedulers.main)
                    .subscribeNoErrors {
                        // Each sensor orientation maps to the matching orientation request, and
                        // Undefined requests nothing.
                        when (it.first) {
                            OrientationSource.Orientation.Portrait -> activityHolder.requestOrientationPortrait()
                            OrientationSource.Orientation.PortraitReverse -> activityHolder.requestOrientationReversePortrait()
                            OrientationSource.Orientation.LandscapeLeft -> activityHolder.requestOrientationLandscape()
                            OrientationSource.Orientation.LandscapeReverse -> activityHolder.requestOrientationReverseLandscape()
                            OrientationSource.Orientation.Undefined -> DO_NOTHING
                        }
                    }

                // Switches between player and preview whenever the controller's enabled state
                // actually changes, on the main thread.
                this += controller.isEnabled()
                    .distinctUntilChanged()
                    .observeOn(schedulers.main)
                    .subscribeNoErrors(view::setPlayerEnabled)

            }

        }

    }

    /**
     * Quiet period, in milliseconds, that a sensor orientation must hold before rotation is
     * requested.
     */
    private const val SCREEN_ROTATION_DEBOUNCE_MILLIS = 500L

}
