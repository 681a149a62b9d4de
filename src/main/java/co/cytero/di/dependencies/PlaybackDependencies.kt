package co.cytero.di.dependencies

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.PermissionsProvider
import co.cytero.core.data.auth.SessionTypeSource
import co.cytero.core.data.platform.OrientationSource
import co.cytero.core.data.platform.StringResources
import co.cytero.core.data.playback.LocalPlaybackController
import co.cytero.core.data.playback.PlaybackQueueController
import co.cytero.core.data.playback.RemotePlaybackController
import co.cytero.core.data.playback.ads.AdsController
import co.cytero.core.data.playback.ads.BindableAdViewProviderWrapper
import co.cytero.core.data.playback.closedcaptions.CaptionsSettingService
import co.cytero.core.data.playback.quality.CurrentVideoQualitiesSource
import co.cytero.core.data.video.ShareUrlProvider
import co.cytero.core.data.watchlater.WatchLaterSource
import co.cytero.videoapp.AppComponent

/** What the playback screens are built from. */
interface PlaybackDependencies {
    fun provideSchedulersSet(): SchedulersSet
    fun providePlaybackQueueController(): PlaybackQueueController
    fun provideLocalPlaybackController(): LocalPlaybackController
    fun provideRemotePlaybackController(): RemotePlaybackController
    fun provideAdsController(): AdsController
    fun provideBindableAdViewProviderWrapper(): BindableAdViewProviderWrapper
    fun provideOrientationSource(): OrientationSource
    fun provideCaptionsSettingService(): CaptionsSettingService
    fun provideCurrentVideoQualitiesSource(): CurrentVideoQualitiesSource
    fun provideStringResources(): StringResources
    fun providePermissionsProvider(): PermissionsProvider
    fun provideWatchLaterSource(): WatchLaterSource
    fun provideSessionTypeSource(): SessionTypeSource
    fun provideShareUrlProvider(): ShareUrlProvider

    class Impl(private val c: AppComponent) : PlaybackDependencies {
        override fun provideSchedulersSet() = c.schedulersSet
        override fun providePlaybackQueueController() = c.playbackQueueController
        override fun provideLocalPlaybackController() = c.localPlaybackController
        override fun provideRemotePlaybackController() = c.remotePlaybackController
        override fun provideAdsController() = c.adsController
        override fun provideBindableAdViewProviderWrapper() = c.bindableAdViewProviderWrapper
        override fun provideOrientationSource() = c.orientationSource
        override fun provideCaptionsSettingService() = c.captionsSettingService
        override fun provideCurrentVideoQualitiesSource() = c.currentVideoQualitiesSource
        override fun provideStringResources() = c.stringResources
        override fun providePermissionsProvider() = c.permissionsProvider
        override fun provideWatchLaterSource() = c.watchLaterSource
        override fun provideSessionTypeSource() = c.sessionTypeSource
        override fun provideShareUrlProvider() = c.shareUrlProvider
    }
}
