/*
 * Builds the three guide view models from their views, and Impl holds the dependencies they share:
 * the EpgSource, the PlayUrlProvider, the schedulers and the bundles check. The left-menu view
 * model has to be created first, because both the content and the error view models take it. The
 * caller supplies the channelLoading subject for the content view model.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.epg.EpgSource
import co.cytero.core.data.epg.PlayUrlProvider
import io.reactivex.subjects.Subject

interface EpgViewModelFactory {

    fun createLeftMenuViewModel(view: LeftMenu.View): LeftMenu.ViewModel

    fun createContentViewModel(
        view: EpgContent.View,
        leftMenuViewModel: LeftMenu.ViewModel,
        channelLoading: Subject<Boolean>
    ): EpgContent.ViewModel

    fun createErrorViewModel(view: EpgError.View, leftMenuViewModel: LeftMenu.ViewModel): EpgError.ViewModel

    /** Bundles are asked for only while [canShowBundles] says so (e.g. the guide is in front). */
    class Impl(
        private val epgSource: EpgSource,
        private val playUrlProvider: PlayUrlProvider,
        private val schedulers: SchedulersSet,
        private val canShowBundles: () -> Boolean
    ) : EpgViewModelFactory {

        override fun createLeftMenuViewModel(view: LeftMenu.View): LeftMenu.ViewModel =
            LeftMenu.ViewModel.Impl(view, schedulers)

        override fun createContentViewModel(
            view: EpgContent.View,
            leftMenuViewModel: LeftMenu.ViewModel,
            channelLoading: Subject<Boolean>
        ): EpgContent.ViewModel =
            EpgContent.ViewModel.Impl(view, leftMenuViewModel, channelLoading, epgSource, playUrlProvider, canShowBundles, schedulers)

        override fun createErrorViewModel(view: EpgError.View, leftMenuViewModel: LeftMenu.ViewModel): EpgError.ViewModel =
            EpgError.ViewModel.Impl(view, leftMenuViewModel)
    }
}
