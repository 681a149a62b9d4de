package co.cytero.videoapp

import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment_MembersInjector
import co.cytero.videoapp.playback.chromecast.CyteroChromecastPlayer
import co.cytero.videoapp.ui.MainRouterMobileImpl
import co.cytero.videoapp.ui.fragment.subscriptions.ConfirmSubscriptionFragment
import co.cytero.videoapp.ui.fragment.subscriptions.SubscriptionsFragment
import co.cytero.common.cache.CacheRepository
import co.cytero.common.cache.ICacheRepository
import co.cytero.common.data.DataRepository
import co.cytero.common.data.IDataRepository
import co.cytero.core.data.ApplicationInitializer
import co.cytero.core.data.ConsumerProvider
import co.cytero.core.data.auth.AuthService
import co.cytero.core.data.network.service.PlayUrlApiService
import co.cytero.core.data.video.PlayableUrlPlaceholdersProcessor
import co.cytero.core.data.video.VideoUrlProvider
import co.cytero.videoapp.api.CyteroApi
import co.cytero.videoapp.remote.config.IRemoteConfig
import co.cytero.videoapp.util.ApplicationSettings
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.api.MenuController
import co.cytero.common.schedulers.SchedulersSet

/**
 * The application component, written by hand (the project runs no Dagger code generation):
 * each binding is built once, on first use, and the inject methods fill the @Inject fields.
 */
class AppComponent(val application: CyteroApplication) {

    // ---- core and data (issue 3) ----

    val schedulersSet: SchedulersSet by lazy { SchedulersSet.Impl() }

    val applicationSettings: ApplicationSettings by lazy { ApplicationSettings.Impl(application) }
    val api: CyteroApi by lazy { CyteroApi.create() }
    val playUrlApiService: PlayUrlApiService by lazy { PlayUrlApiService.Impl(api) }
    val cacheRepository: ICacheRepository by lazy { CacheRepository() }
    val dataRepository: IDataRepository by lazy { DataRepository(api) }
    val consumerProvider: ConsumerProvider by lazy { ConsumerProvider.Impl(api) }
    val authService: AuthService by lazy { AuthService.Impl() }
    val remoteConfig: IRemoteConfig by lazy { IRemoteConfig.Impl(application) }
    val applicationInitializer: ApplicationInitializer by lazy {
        ApplicationInitializer.Impl(remoteConfig, authService, dataRepository, consumerProvider, subscriptionRepository)
    }
    val videoUrlProvider: VideoUrlProvider by lazy {
        VideoUrlProvider.Impl(
            application.getString(R.string.video_unavailable),
            application.getString(R.string.video_geoblocked),
            application.getString(R.string.video_payment_required),
            playUrlApiService,
            PlayableUrlPlaceholdersProcessor.Impl()
        )
    }

    // ---- purchases (issue 4) ----

    // ---- playback (issue 5) ----

    // ---- older player (issue 6) ----
    val adsManager: co.cytero.videoapp.ads.IAdsManager by lazy { co.cytero.videoapp.ads.AdsManager() }

    // ---- TV (issue 7) ----

    // ---- phone (issue 8) ----

    fun provideSchedulersSet(): SchedulersSet = schedulersSet

    fun provideContextMenuController(): MenuController = contextMenuController

    fun inject(target: MainRouterMobileImpl) {
        target.mCacheRepository = cacheRepository
    }

    fun inject(target: SubscriptionsActivity) = Unit

    fun inject(target: CyteroChromecastPlayer) {
        target.mAdsManager = adsManager
    }

    fun inject(target: SubscriptionsFragment) {
        target.subscriptionRepository = subscriptionRepository
    }

    fun inject(target: ConfirmSubscriptionFragment) {
        target.purchaseService = purchaseService
        target.purchaseStatusMapper = purchaseStatusMapper
        target.subscriptionRepository = subscriptionRepository
        target.schedulers = schedulersSet
        target.remoteConfig = remoteConfig
    }

    fun inject(target: ChannelRowsFragment) {
        ChannelRowsFragment_MembersInjector.create(
            { cacheRepository }, { dataRepository }, { menuRouter }, { watchLaterSource }
        ).injectMembers(target)
    }

    fun inject(target: MovieDetailsInfoBlockPresenter) {
        target.mCacheRepository = cacheRepository
        target.mHistoryProgressRepository = historyProgressRepository
    }
}
