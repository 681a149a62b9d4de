/*
 * Creates the view models for one video's settings sheet, plus the SettingsDialogModel wrapper
 * that tells a self-close from a close the flow drives. createSettings must run first, because it
 * stores the video that createSettingsDialog later passes on. Each create call builds a new model
 * from the PlaybackDependencies providers, and the captions and quality dialogs do not need the
 * video.
 */
package co.cytero.videoapp.ui.viewmodel.playback.settings

import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.di.dependencies.PlaybackDependencies
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.ui.viewmodel.playback.settings.captions.CaptionsSettingsDialog
import co.cytero.videoapp.ui.viewmodel.playback.settings.quality.QualitySettingsDialog
import co.cytero.videoapp.ui.viewmodel.playback.settings.watchlater.WatchLaterProcessor
import io.reactivex.disposables.Disposable

/** Builds the settings sheet of one video and its sub-dialogs. */
interface SettingsViewModelFactory {
    fun createSettings(view: Settings.View, playingVideoEntity: PlayingVideoEntity): Settings.ViewModel
    fun createSettingsDialog(view: SettingsDialog.View): SettingsDialogModel
    fun createCaptionsSettingsDialog(view: CaptionsSettingsDialog.View): CaptionsSettingsDialog.ViewModel
    fun createQualitySettingsDialog(view: QualitySettingsDialog.View): QualitySettingsDialog.ViewModel

    /** A toolbar creates one factory; its settings and dialogs are all for the toolbar's video. */
    class Impl(private val dependencies: PlaybackDependencies) : SettingsViewModelFactory {
        /**
         * Set only by createSettings. Calling createSettingsDialog before that throws
         * UninitializedPropertyAccessException, and a second createSettings switches later dialogs
         * to the new video.
         */
        private lateinit var playingVideoEntity: PlayingVideoEntity

        override fun createSettings(view: Settings.View, playingVideoEntity: PlayingVideoEntity): Settings.ViewModel {
            this.playingVideoEntity = playingVideoEntity
            return Settings.ViewModel.Impl(view, playingVideoEntity, this)
        }

        override fun createSettingsDialog(view: SettingsDialog.View) = SettingsDialogModel(
            SettingsDialog.ViewModel.Impl(
                view,
                playingVideoEntity,
                dependencies.provideCaptionsSettingService(),
                dependencies.provideCurrentVideoQualitiesSource(),
                dependencies.provideAdsController(),
                dependencies.provideStringResources(),
                dependencies.providePermissionsProvider(),
                dependencies.provideWatchLaterSource(),
                WatchLaterProcessor.Impl(dependencies.provideWatchLaterSource()),
                dependencies.provideSessionTypeSource(),
                dependencies.provideSchedulersSet(),
                dependencies.provideShareUrlProvider()
            )
        )

        override fun createCaptionsSettingsDialog(view: CaptionsSettingsDialog.View) = CaptionsSettingsDialog.ViewModel(
            view, dependencies.provideCaptionsSettingService(), dependencies.provideStringResources()
        )

        override fun createQualitySettingsDialog(view: QualitySettingsDialog.View) = QualitySettingsDialog.ViewModel(
            view, dependencies.provideCurrentVideoQualitiesSource(), dependencies.provideStringResources()
        )
    }
}

/**
 * The settings sheet's model as the settings flow drives it. The sheet closes itself (dismissed,
 * shared, watch later); only then does onDismiss run, not when the flow disposes it to open a
 * sub-dialog or to close.
 */
class SettingsDialogModel(private val model: SettingsDialog.ViewModel) : Disposable {
    /**
     * This flag is set before the inner dispose, so the doOnDispose callbacks added by onDismiss
     * can see it and skip their block.
     */
    private var disposedByFlow = false

    fun onCaptionsClicked(block: () -> Unit) {
        // Each call adds one more subscription to the model.
        model += model.onClosedCaptionsClicked.subscribeNoErrors { block() }
    }

    fun onQualityClicked(block: () -> Unit) {
        model += model.onVideoQualityClicked.subscribeNoErrors { block() }
    }

    fun onDismiss(block: () -> Unit) {
        // Runs when the model is disposed. If the sheet closed itself, the flag is still false and
        // the block runs. After dispose() below, the flag is true and the block is skipped.
        model += Observables.doOnDispose { if (!disposedByFlow) block() }
    }

    override fun dispose() {
        // The order matters: setting the flag after model.dispose() would let the onDismiss block
        // run on a close the flow drives.
        disposedByFlow = true
        model.dispose()
    }

    /**
     * Reports the wrapped model's state, so a self-close also counts as disposed.
     */
    override fun isDisposed() = model.isDisposed
}
