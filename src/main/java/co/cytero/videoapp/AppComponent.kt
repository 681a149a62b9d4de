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
    val billing: co.cytero.core.billing.Billing by lazy {
        co.cytero.core.billing.GoogleBilling(application, co.cytero.extenstions.rx2.GlobalDisposable)
    }
    val subscriptionRepository: co.cytero.common.data.subscription.ISubscriptionRepository by lazy {
        co.cytero.common.data.subscription.SubscriptionRepository(api, cacheRepository)
    }
    val lockIconEnabledService: co.cytero.core.data.video.LockIconEnabledService by lazy {
        co.cytero.core.data.video.LockIconEnabledService.Impl(subscriptionRepository, co.cytero.extenstions.rx2.GlobalDisposable)
    }
    val purchaseService: co.cytero.videoapp.services.purchase.PurchaseService by lazy {
        co.cytero.videoapp.services.purchase.PurchaseServiceImpl(
            subscriptionRepository,
            billing,
            co.cytero.videoapp.services.purchase.ConsumablePurchasesStorage.Impl(),
            co.cytero.extenstions.rx2.GlobalDisposable,
            lockIconEnabledService,
            co.cytero.core.analytics.PurchaseAnalytics.Impl()
        )
    }
    val purchaseStatusMapper: co.cytero.common.patterns.Mapper<
            co.cytero.videoapp.services.purchase.PurchaseService.PurchaseStatus,
            co.cytero.common.presentation.models.PresentationPurchaseStatus> by lazy {
        co.cytero.common.presentation.models.PresentationPurchaseStatusMapper(application)
    }

    // ---- playback (issue 5) ----
    val watchLaterSource: co.cytero.core.data.watchlater.WatchLaterSource by lazy {
        co.cytero.core.data.watchlater.WatchLaterSource.Impl(application)
    }
    val timeProvider by lazy { co.cytero.core.data.platform.TimeProvider.Impl() }
    val screenSizeProvider by lazy { co.cytero.core.data.platform.ScreenSizeProvider.Impl(application) }
    val adsProvider: co.cytero.core.data.playback.ads.AdsProvider by lazy {
        co.cytero.di.modules.app.PlaybackModule_ProvideAdsProviderFactory.create(
            { consumerProvider }, { co.cytero.videoapp.ads.url.AdsUrlBuilderFactory() }, { timeProvider },
            { screenSizeProvider }, { applicationSettings }
        ).get()
    }
    val adEventSource by lazy { co.cytero.core.data.playback.ads.events.AdEventSource.Impl() }
    val adErrorSource by lazy { co.cytero.core.data.playback.ads.events.AdErrorSource.Impl() }
    val adsLoaderWrapper by lazy {
        co.cytero.core.data.playback.ads.AdsLoaderWrapperImpl(application, adEventSource, adErrorSource)
    }
    val bindableAdViewProviderWrapper by lazy { co.cytero.core.data.playback.ads.BindableAdViewProviderWrapperImpl() }
    val remotePlaybackController: co.cytero.core.data.playback.RemotePlaybackController by lazy {
        co.cytero.core.data.playback.RemotePlaybackController.Impl(application)
    }
    val localPlaybackController: co.cytero.core.data.playback.LocalPlaybackController by lazy {
        co.cytero.core.data.playback.LocalPlaybackController.Impl(
            co.cytero.core.data.playback.player.LocalVideoPlayer.Impl(
                application, adsLoaderWrapper, bindableAdViewProviderWrapper, schedulersSet
            ),
            remotePlaybackController
        )
    }
    val playbacksController by lazy {
        co.cytero.core.data.playback.PlaybacksController.Impl(
            localPlaybackController, remotePlaybackController, schedulersSet, co.cytero.extenstions.rx2.GlobalDisposable
        )
    }
    val playbackQueueController: co.cytero.core.data.playback.PlaybackQueueController by lazy {
        co.cytero.core.data.playback.PlaybackQueueController.Impl(
            co.cytero.extenstions.rx2.GlobalDisposable, playbacksController, videoUrlProvider,
            co.cytero.core.data.playback.PlaybackChannelProvider.Impl(api),
            co.cytero.core.data.playback.VideoInfoProvider.Impl(api), adsProvider, schedulersSet
        )
    }
    val adsController: co.cytero.core.data.playback.ads.AdsController by lazy {
        co.cytero.core.data.playback.ads.AdsController.Impl(
            playbackQueueController, adEventSource, co.cytero.extenstions.rx2.GlobalDisposable
        )
    }
    val orientationSource by lazy { co.cytero.core.data.platform.OrientationSource.Impl(application) }
    val captionsSettingService by lazy {
        co.cytero.core.data.playback.closedcaptions.CaptionsSettingService.Impl(application)
    }
    val currentVideoQualitiesSource by lazy { co.cytero.core.data.playback.quality.CurrentVideoQualitiesSource.Impl() }
    val stringResources by lazy { co.cytero.core.data.platform.StringResources.Impl(application) }
    val permissionsProvider by lazy { co.cytero.core.data.PermissionsProvider.Impl(application) }
    val sessionTypeSource by lazy { co.cytero.core.data.auth.SessionTypeSource.Impl(authService) }
    val shareUrlProvider by lazy { co.cytero.core.data.video.ShareUrlProvider.Impl(applicationSettings) }
    val playbackDependencies by lazy { co.cytero.di.dependencies.PlaybackDependencies.Impl(this) }

    // ---- older player (issue 6) ----
    val adsManager: co.cytero.videoapp.ads.IAdsManager by lazy { co.cytero.videoapp.ads.AdsManager() }

    // ---- TV (issue 7) ----
    val historyProgressRepository: co.cytero.videoapp.repositories.progress.IHistoryProgressRepository by lazy {
        co.cytero.videoapp.repositories.progress.IHistoryProgressRepository.Impl(application)
    }
    val playUrlProvider: co.cytero.core.data.epg.PlayUrlProvider by lazy {
        co.cytero.core.data.epg.PlayUrlProvider.Impl(videoUrlProvider)
    }

    /** A fresh guide (loaded on first use) for each EPG screen. */
    fun createEpgSource(): co.cytero.core.data.epg.EpgSource =
        co.cytero.core.data.epg.EpgSource.Impl(api, consumerProvider, co.cytero.core.data.epg.EpgSource.startOfToday())

    // ---- phone (issue 8) ----
    // Built with the component, so it follows the resumed activity from the first one on.
    val menuRouter: co.cytero.videoapp.ui.viewmodel.contextmenu.MenuRouter =
        co.cytero.videoapp.ui.viewmodel.contextmenu.MenuRouter.Impl(application, { contextMenuController }, schedulersSet)
    val contextMenuController: MenuController.Impl by lazy {
        MenuController.Impl(application, watchLaterSource, historyProgressRepository) { menuRouter }
    }
    val lockIconService: co.cytero.common.funnel.lock.ILockIconService by lazy {
        co.cytero.common.funnel.lock.ILockIconService.Impl(dataRepository, lockIconEnabledService)
    }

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
