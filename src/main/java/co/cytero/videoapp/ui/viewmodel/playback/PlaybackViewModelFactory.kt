/*
 * Gives the playback widget its player-controls view model by handing each request to one
 * PlayerControlsViewModelFactory.Impl, built from the same PlaybackDependencies when this factory
 * is created.
 */
package co.cytero.videoapp.ui.viewmodel.playback

import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.di.dependencies.PlaybackDependencies
import co.cytero.videoapp.ui.viewmodel.playback.controls.PlayerControls
import co.cytero.videoapp.ui.viewmodel.playback.controls.PlayerControlsViewModelFactory
import io.reactivex.Observable

/** Builds the view models the playback widget needs. */
interface PlaybackViewModelFactory {
    fun createPlayerControls(
        view: PlayerControls.View,
        playingVideoEntity: PlayingVideoEntity,
        isLandscape: Observable<Boolean>
    ): PlayerControls.ViewModel

    class Impl(dependencies: PlaybackDependencies) : PlaybackViewModelFactory {
        /**
         * Created once per factory and reused for every createPlayerControls call.
         */
        private val controlsFactory = PlayerControlsViewModelFactory.Impl(dependencies)

        override fun createPlayerControls(
            view: PlayerControls.View,
            playingVideoEntity: PlayingVideoEntity,
            isLandscape: Observable<Boolean>
        ): PlayerControls.ViewModel = controlsFactory.createPlayerControls(view, playingVideoEntity, isLandscape)
    }
}
