/*
 * Builds the view models for the player controls and their sub-controls. Impl fills in the shared
 * services (schedulers, playback controllers, the ads controller) from PlaybackDependencies. It
 * passes the caller's view and data through unchanged. The composite PlayerControls,
 * LocalPlayerControls and RemotePlayerControls models receive the factory itself, so they can
 * request further controls from it. Every method constructs a new view model on each call, and
 * nothing is cached here.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.playback.player.BaseVideoPlayer
import co.cytero.di.dependencies.PlaybackDependencies
import co.cytero.videoapp.ui.viewmodel.playback.settings.SettingsViewModelFactory

import io.reactivex.Observable

interface PlayerControlsViewModelFactory {
    fun createPlayerControls(view: PlayerControls.View,
                             playingVideoEntity: PlayingVideoEntity,
                             landscape: Observable<Boolean>): PlayerControls.ViewModel
    /**
     * The landscape stream is handed to the toolbar model unchanged, and that model decides when
     * the title shows.
     */
    fun createToolbarControls(view: PlayerControlsToolbar.View,
                              playingVideoEntity: PlayingVideoEntity,
                              landscape: Observable<Boolean>): PlayerControlsToolbar.ViewModel

    fun createLocalPlayerControls(view: LocalPlayerControls.View,
                                  playingVideoEntity: PlayingVideoEntity): LocalPlayerControls.ViewModel
    fun createRemotePlayerControls(view: RemotePlayerControls.View,
                                   playingVideoEntity: PlayingVideoEntity): RemotePlayerControls.ViewModel
    /**
     * showOnlyBuffering is passed through unchanged to the play/pause view model.
     */
    fun createControlsPlayPause(view: PlayerControlsPlayPause.View,
                                player: BaseVideoPlayer,
                                states: Observable<PlayerStateViewData>,
                                showOnlyBuffering: Boolean): PlayerControlsPlayPause.ViewModel
    fun createControlsPositionLabels(view: PlayerControlsPositionLabels.View,
                           duration: Observable<Long>,
                           position: Observable<Long>): PlayerControlsPositionLabels.ViewModel
    fun createControlsTimeBar(view: PlayerControlsTimeBar.View, player: BaseVideoPlayer): PlayerControlsTimeBar.ViewModel
    fun createControlsTimeBarLive(view: PlayerControlsTimeBarLive.View): PlayerControlsTimeBarLive.ViewModel
    fun createControlsRewindForward(view: PlayerControlsRewindForward.View,
                                    player: BaseVideoPlayer): PlayerControlsRewindForward.ViewModel


    /**
     * The only state is the dependency container. Each create call asks it again for schedulers
     * and controllers, and whether those are shared instances is up to PlaybackDependencies.
     */
    class Impl(private val dependencies: PlaybackDependencies) : PlayerControlsViewModelFactory {
        override fun createPlayerControls(view: PlayerControls.View,
                                          playingVideoEntity: PlayingVideoEntity,
                                          landscape: Observable<Boolean>)
                : PlayerControls.ViewModel {
            // Passing this gives the composite controls the same factory and dependencies used to
            // build them.
            return PlayerControls.ViewModel.Impl(
                    view,
                    this,
                    dependencies.provideLocalPlaybackController(),
                    dependencies.provideSchedulersSet(),
                    playingVideoEntity,
                    landscape
            )
        }

        override fun createLocalPlayerControls(view: LocalPlayerControls.View,
                                               playingVideoEntity: PlayingVideoEntity)
                : LocalPlayerControls.ViewModel
        {
            // Local controls get the local playback controller plus the ads controller. The
            // argument order here differs from createPlayerControls, so check the constructor
            // before reordering.
            return LocalPlayerControls.ViewModel.Impl(
                    view,
                    playingVideoEntity,
                    dependencies.provideLocalPlaybackController(),
                    dependencies.provideSchedulersSet(),
                    this,
                    dependencies.provideAdsController()
            )
        }

        override fun createRemotePlayerControls(view: RemotePlayerControls.View,
                                                playingVideoEntity: PlayingVideoEntity)
                : RemotePlayerControls.ViewModel
        {
            // Remote controls use the remote playback controller and receive no ads controller.
            return RemotePlayerControls.ViewModel.Impl(
                    view,
                    playingVideoEntity,
                    dependencies.provideRemotePlaybackController(),
                    dependencies.provideSchedulersSet(),
                    this
            )
        }

        override fun createToolbarControls(view: PlayerControlsToolbar.View,
                                           playingVideoEntity: PlayingVideoEntity,
                                           landscape: Observable<Boolean>)
                : PlayerControlsToolbar.ViewModel.Impl
        {
            return PlayerControlsToolbar.ViewModel.Impl(
                    view,
                    SettingsViewModelFactory.Impl(dependencies),
                    dependencies.provideSchedulersSet(),
                    playingVideoEntity,
                    landscape
            )
        }

        override fun createControlsPlayPause(view: PlayerControlsPlayPause.View,
                                             player: BaseVideoPlayer,
                                             states: Observable<PlayerStateViewData>,
                                             showOnlyBuffering: Boolean)
                : PlayerControlsPlayPause.ViewModel
        {
            // The constructor takes states before player, the reverse of this method's parameters.
            return PlayerControlsPlayPause.ViewModel.Impl(
                    view,
                    dependencies.provideSchedulersSet(),
                    states,
                    player,
                    showOnlyBuffering
            )
        }

        override fun createControlsPositionLabels(view: PlayerControlsPositionLabels.View,
                                        duration: Observable<Long>,
                                        position: Observable<Long>)
                : PlayerControlsPositionLabels.ViewModel
        {
            // Duration and position streams go to the labels model as given, with only schedulers
            // added.
            return PlayerControlsPositionLabels.ViewModel.Impl(
                    view,
                    dependencies.provideSchedulersSet(),
                    duration,
                    position
            )
        }

        override fun createControlsTimeBar(view: PlayerControlsTimeBar.View, player: BaseVideoPlayer)
                : PlayerControlsTimeBar.ViewModel
        {
            return PlayerControlsTimeBar.ViewModel.Impl(
                    view,
                    dependencies.provideSchedulersSet(),
                    player
            )
        }

        override fun createControlsTimeBarLive(view: PlayerControlsTimeBarLive.View)
                : PlayerControlsTimeBarLive.ViewModel
        {
            // The live time bar receives only its view, with no schedulers or player.
            return PlayerControlsTimeBarLive.ViewModel.Impl(view)
        }

        override fun createControlsRewindForward(view: PlayerControlsRewindForward.View,
                                                 player: BaseVideoPlayer)
                : PlayerControlsRewindForward.ViewModel
        {
            // Rewind/forward receives the player directly and no schedulers, unlike the other
            // player-based controls.
            return PlayerControlsRewindForward.ViewModel.Impl(
                    view,
                    player
            )
        }
    }
}
