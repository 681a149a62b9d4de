/*
 * Holds the app's shared services as lazy properties, so each is built on first access and then
 * reused. A property may read others declared later, because nothing is built until it is read. A
 * few parts are not cached: payWallInteractor and createEpgSource return a new object on every
 * call, and menuRouter is built eagerly when the component is created. The inject methods copy the
 * shared instances into fields of objects that are built elsewhere.
 */
package co.cytero.videoapp

import co.cytero.common.cache.CacheRepository
import co.cytero.common.cache.ICacheRepository
import co.cytero.common.data.DataRepository
import co.cytero.common.data.IDataRepository
import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.common.data.subscription.SubscriptionRepository
import co.cytero.common.funnel.lock.ILockIconService
import co.cytero.common.patterns.Mapper
import co.cytero.common.presentation.models.PresentationPurchaseStatus
import co.cytero.common.presentation.models.PresentationPurchaseStatusMapper
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.analytics.PurchaseAnalytics
import co.cytero.core.billing.Billing
import co.cytero.core.billing.GoogleBilling
import co.cytero.core.data.ApplicationInitializer
import co.cytero.core.data.ConsumerProvider
import co.cytero.core.data.PermissionsProvider
import co.cytero.core.data.auth.AuthService
import co.cytero.core.data.auth.SessionTypeSource
import co.cytero.core.data.epg.EpgSource
import co.cytero.core.data.epg.PlayUrlProvider
import co.cytero.core.data.network.service.PlayUrlApiService
import co.cytero.core.data.platform.OrientationSource
import co.cytero.core.data.platform.ScreenSizeProvider
import co.cytero.core.data.platform.StringResources
import co.cytero.core.data.platform.TimeProvider
import co.cytero.core.data.playback.LocalPlaybackController
import co.cytero.core.data.playback.PlaybackChannelProvider
import co.cytero.core.data.playback.PlaybackQueueController
import co.cytero.core.data.playback.PlaybacksController
import co.cytero.core.data.playback.RemotePlaybackController
import co.cytero.core.data.playback.VideoInfoProvider
import co.cytero.core.data.playback.ads.AdsController
import co.cytero.core.data.playback.ads.AdsLoaderWrapperImpl
import co.cytero.core.data.playback.ads.AdsProvider
import co.cytero.core.data.playback.ads.BindableAdViewProviderWrapperImpl
import co.cytero.core.data.playback.ads.events.AdErrorSource
import co.cytero.core.data.playback.ads.events.AdEventSource
import co.cytero.core.data.playback.closedcaptions.CaptionsSettingService
import co.cytero.core.data.playback.player.LocalVideoPlayer
import co.cytero.core.data.playback.quality.CurrentVideoQualitiesSource
import co.cytero.core.data.video.LockIconEnabledService
import co.cytero.core.data.video.PlayableUrlPlaceholdersProcessor
import co.cytero.core.data.video.ShareUrlProvider
import co.cytero.core.data.video.VideoUrlProvider
import co.cytero.core.data.watchlater.WatchLaterSource
import co.cytero.di.dependencies.PlaybackDependencies
import co.cytero.di.modules.app.PlaybackModule_ProvideAdsProviderFactory
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment_MembersInjector
import co.cytero.videoapp.ads.AdsManager
import co.cytero.videoapp.ads.IAdsManager
import co.cytero.videoapp.ads.url.AdsUrlBuilderFactory
import co.cytero.videoapp.api.CyteroApi
import co.cytero.videoapp.paywall.domain.interactor.PayWallInteractor
import co.cytero.videoapp.paywall.domain.interactor.impl.PayWallInteractorImpl
import co.cytero.videoapp.paywall.domain.repositories.PayWallSubscriptionRepository
import co.cytero.videoapp.paywall.domain.repositories.PayWallVideoRepository
import co.cytero.videoapp.paywall.domain.services.PerksService
import co.cytero.videoapp.paywall.expose.dependencies.services.ExternalFunnelProvider
import co.cytero.videoapp.playback.chromecast.CyteroChromecastPlayer
import co.cytero.videoapp.remote.config.IRemoteConfig
import co.cytero.videoapp.repositories.progress.IHistoryProgressRepository
import co.cytero.videoapp.services.purchase.ConsumablePurchasesStorage
import co.cytero.videoapp.services.purchase.PurchaseService
import co.cytero.videoapp.services.purchase.PurchaseServiceImpl
import co.cytero.videoapp.ui.MainRouterMobileImpl
import co.cytero.videoapp.ui.fragment.subscriptions.ConfirmSubscriptionFragment
import co.cytero.videoapp.ui.fragment.subscriptions.SubscriptionsFragment
import co.cytero.videoapp.ui.viewmodel.contextmenu.MenuRouter
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.api.MenuController
import co.cytero.videoapp.util.ApplicationSettings

/**
 * The application component, written by hand (the project runs no Dagger code generation):
 * each binding is built once, on first use, and the inject methods fill the @Inject fields.
 */
class AppComponent(val application: CyteroApplication) {

    // ---- core and data ----

    val schedulersSet: SchedulersSet by lazy { SchedulersSet.Impl() }

    val applicationSettings: ApplicationSettings by lazy { ApplicationSettings.Impl(application) }
    /**
     * The api is created on first access; the play url, data, consumer, subscription, playback
     * channel and video info services all receive this one instance.
     */
    val api: CyteroApi by lazy { CyteroApi.create() }
    val playUrlApiService: PlayUrlApiService by lazy { PlayUrlApiService.Impl(api) }
    /**
     * One cache for the app. LiveEventInactiveFragment, SubscriptionRepository and several inject
     * targets all read this same instance.
     */
    val cacheRepository: ICacheRepository by lazy { CacheRepository() }
    /**
     * Reads watchLaterSource, which is declared further down; with lazy the order of declaration
     * does not matter.
     */
    val dataRepository: IDataRepository by lazy { DataRepository(api, watchLaterSource) }
    val consumerProvider: ConsumerProvider by lazy { ConsumerProvider.Impl(api) }
    val authService: AuthService by lazy { AuthService.Impl() }
    val remoteConfig: IRemoteConfig by lazy { IRemoteConfig.Impl(application) }
    /**
     * Reading this property builds remote config, auth, data, consumer and subscription services
     * if none exist yet.
     */
    val applicationInitializer: ApplicationInitializer by lazy {
        ApplicationInitializer.Impl(remoteConfig, authService, dataRepository, consumerProvider, subscriptionRepository)
    }
    /**
     * The three messages are read from resources once, when the provider is built, and keep those
     * values afterwards.
     */
    val videoUrlProvider: VideoUrlProvider by lazy {
        VideoUrlProvider.Impl(
            application.getString(R.string.video_unavailable),
            application.getString(R.string.video_geoblocked),
            application.getString(R.string.video_payment_required),
            playUrlApiService,
            PlayableUrlPlaceholdersProcessor.Impl()
        )
    }

    // ---- purchases ----
    val billing: Billing by lazy {
        // Receives GlobalDisposable, the same object that is handed to the purchase, playback and
        // ads services below.
        GoogleBilling(application, GlobalDisposable)
    }
    val subscriptionRepository: ISubscriptionRepository by lazy {
        // Takes the shared cacheRepository, so subscriptions are cached in the same store that the
        // rest of the app reads.
        SubscriptionRepository(api, cacheRepository)
    }
    val lockIconEnabledService: LockIconEnabledService by lazy {
        LockIconEnabledService.Impl(subscriptionRepository, GlobalDisposable)
    }
    /**
     * A single instance serves BundlesActivity, ConfirmSubscriptionFragment and every paywall
     * interactor from payWallInteractor.
     */
    val purchaseService: PurchaseService by lazy {
        PurchaseServiceImpl(
            subscriptionRepository,
            billing,
            ConsumablePurchasesStorage.Impl(),
            GlobalDisposable,
            lockIconEnabledService,
            PurchaseAnalytics.Impl()
        )
    }
    /** The paywall of the funnel that its caller hands in, for the video it was opened for, if any. */
    fun payWallInteractor(funnelProvider: ExternalFunnelProvider, videoId: Int? = null): PayWallInteractor =
        PayWallInteractorImpl(
            PayWallSubscriptionRepository.Impl(subscriptionRepository),
            PayWallVideoRepository.Impl(videoId),
            PerksService.Impl(subscriptionRepository),
            purchaseService,
            funnelProvider
        )
    /**
     * Turns purchase statuses into presentation models; the TV bundle purchase and
     * ConfirmSubscriptionFragment both use this instance.
     */
    val purchaseStatusMapper: Mapper<
            PurchaseService.PurchaseStatus,
            PresentationPurchaseStatus> by lazy {
        PresentationPurchaseStatusMapper(application)
    }

    // ---- playback ----
    val watchLaterSource: WatchLaterSource by lazy {
        WatchLaterSource.Impl(application)
    }
    val timeProvider by lazy { TimeProvider.Impl() }
    val screenSizeProvider by lazy { ScreenSizeProvider.Impl(application) }
    val adsProvider: AdsProvider by lazy {
        // create receives its five dependencies as lambdas, and get is called right away on the
        // first read of adsProvider.
        PlaybackModule_ProvideAdsProviderFactory.create(
            { consumerProvider }, { AdsUrlBuilderFactory() }, { timeProvider },
            { screenSizeProvider }, { applicationSettings }
        ).get()
    }
    val adEventSource by lazy { AdEventSource.Impl() }
    val adErrorSource by lazy { AdErrorSource.Impl() }
    val adsLoaderWrapper by lazy {
        // Shares adEventSource and adErrorSource with the other ad users here; adsController below
        // takes the same adEventSource.
        AdsLoaderWrapperImpl(application, adEventSource, adErrorSource)
    }
    val bindableAdViewProviderWrapper by lazy { BindableAdViewProviderWrapperImpl() }
    val remotePlaybackController: RemotePlaybackController by lazy {
        RemotePlaybackController.Impl(application)
    }
    /**
     * Wraps remotePlaybackController, the same instance that playbacksController receives.
     */
    val localPlaybackController: LocalPlaybackController by lazy {
        LocalPlaybackController.Impl(
            LocalVideoPlayer.Impl(
                application, adsLoaderWrapper, bindableAdViewProviderWrapper, schedulersSet,
                currentVideoQualitiesSource, captionsSettingService
            ),
            remotePlaybackController
        )
    }
    val playbacksController by lazy {
        PlaybacksController.Impl(
            localPlaybackController, remotePlaybackController, schedulersSet, GlobalDisposable
        )
    }
    /**
     * Reading this builds playbacksController, videoUrlProvider, adsProvider and the local and
     * remote controllers, so one access creates most of the playback graph.
     */
    val playbackQueueController: PlaybackQueueController by lazy {
        PlaybackQueueController.Impl(
            GlobalDisposable, playbacksController, videoUrlProvider,
            PlaybackChannelProvider.Impl(api),
            VideoInfoProvider.Impl(api), adsProvider, schedulersSet
        )
    }
    val adsController: AdsController by lazy {
        AdsController.Impl(
            playbackQueueController, adEventSource, GlobalDisposable
        )
    }
    val orientationSource by lazy { OrientationSource.Impl(application) }
    val captionsSettingService by lazy {
        CaptionsSettingService.Impl(application)
    }
    val currentVideoQualitiesSource by lazy { CurrentVideoQualitiesSource.Impl() }
    val stringResources by lazy { StringResources.Impl(application) }
    val permissionsProvider by lazy { PermissionsProvider.Impl(application) }
    val sessionTypeSource by lazy { SessionTypeSource.Impl(authService) }
    val shareUrlProvider by lazy { ShareUrlProvider.Impl(applicationSettings) }
    /**
     * Receives the whole component, so it can read any of these properties.
     */
    val playbackDependencies by lazy { PlaybackDependencies.Impl(this) }

    // ---- older player ----
    val adsManager: IAdsManager by lazy { AdsManager() }

    // ---- TV ----
    val historyProgressRepository: IHistoryProgressRepository by lazy {
        // contextMenuController and MovieDetailsInfoBlockPresenter share this instance, so both
        // see the same watch progress.
        IHistoryProgressRepository.Impl(application)
    }
    val playUrlProvider: PlayUrlProvider by lazy {
        PlayUrlProvider.Impl(videoUrlProvider)
    }

    /** A fresh guide (loaded on first use) for each EPG screen. */
    fun createEpgSource(): EpgSource =
        EpgSource.Impl(api, consumerProvider, EpgSource.startOfToday())

    // ---- phone ----
    // Built with the component, so it follows the resumed activity from the first one on.
    val menuRouter: MenuRouter =
        MenuRouter.Impl(application, { contextMenuController }, schedulersSet)
    /**
     * menuRouter and this controller refer to each other. Each one receives the other as a lambda
     * rather than as an instance, so neither has to exist when the other is constructed.
     */
    val contextMenuController: MenuController.Impl by lazy {
        MenuController.Impl(application, watchLaterSource, historyProgressRepository) { menuRouter }
    }
    val lockIconService: ILockIconService by lazy {
        ILockIconService.Impl(dataRepository, lockIconEnabledService)
    }

    /**
     * Returns the same cached instance as the property, for callers that take dependencies through
     * methods.
     */
    fun provideSchedulersSet(): SchedulersSet = schedulersSet

    fun provideContextMenuController(): MenuController = contextMenuController

    fun inject(target: MainRouterMobileImpl) {
        target.mCacheRepository = cacheRepository
    }

    /**
     * Does nothing; SubscriptionsActivity gets no fields from this component.
     */
    fun inject(target: SubscriptionsActivity) = Unit

    fun inject(target: CyteroChromecastPlayer) {
        target.mAdsManager = adsManager
    }

    fun inject(target: SubscriptionsFragment) {
        target.subscriptionRepository = subscriptionRepository
    }

    fun inject(target: ConfirmSubscriptionFragment) {
        // Gives the confirmation screen the same purchase service, mapper, repository, schedulers
        // and remote config as the other screens, so purchase state is shared.
        target.purchaseService = purchaseService
        target.purchaseStatusMapper = purchaseStatusMapper
        target.subscriptionRepository = subscriptionRepository
        target.schedulers = schedulersSet
        target.remoteConfig = remoteConfig
    }

    fun inject(target: ChannelRowsFragment) {
        // The members injector receives lambdas for its four dependencies and fills the fragment's
        // fields from them.
        ChannelRowsFragment_MembersInjector.create(
            { cacheRepository }, { dataRepository }, { menuRouter }, { watchLaterSource }
        ).injectMembers(target)
    }

    fun inject(target: MovieDetailsInfoBlockPresenter) {
        // Uses the same cache and progress repositories as the other TV screens and the context
        // menu.
        target.mCacheRepository = cacheRepository
        target.mHistoryProgressRepository = historyProgressRepository
    }
}
