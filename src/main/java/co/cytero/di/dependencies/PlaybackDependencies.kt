/*
 * Narrows the app component to the objects the playback screens are built from. Impl forwards each
 * call to the matching component property. Every provider therefore returns whatever that property
 * yields, either an instance shared with the rest of the app or a new one, as the component
 * decides. Adding a dependency means adding it both here and on the component.
 */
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

    /**
     * Screens that hold this type can reach only the listed members, even though the whole
     * component is held.
     */
    class Impl(private val component: AppComponent) : PlaybackDependencies {
        /**
         * Return types are inferred from the component's properties; each must be a subtype of the
         * interface's type for the override to compile.
         */
        override fun provideSchedulersSet() = component.schedulersSet
        override fun providePlaybackQueueController() = component.playbackQueueController
        override fun provideLocalPlaybackController() = component.localPlaybackController
        /**
         * The remote controller's Impl looks up the Cast context and registers a session listener
         * when constructed, so the component has to build it on the main thread.
         */
        override fun provideRemotePlaybackController() = component.remotePlaybackController
        override fun provideAdsController() = component.adsController
        /**
         * Screens bind their ad view through this wrapper. The local player reads the bound
         * provider only when play is called, so binding must happen before play for ads to use
         * that view.
         */
        override fun provideBindableAdViewProviderWrapper() = component.bindableAdViewProviderWrapper
        override fun provideOrientationSource() = component.orientationSource
        override fun provideCaptionsSettingService() = component.captionsSettingService
        /**
         * Choices made through this source and the captions service reach the local player through
         * their streams, as long as the player subscribed to the same instances.
         */
        override fun provideCurrentVideoQualitiesSource() = component.currentVideoQualitiesSource
        override fun provideStringResources() = component.stringResources
        override fun providePermissionsProvider() = component.permissionsProvider
        override fun provideWatchLaterSource() = component.watchLaterSource
        override fun provideSessionTypeSource() = component.sessionTypeSource
        override fun provideShareUrlProvider() = component.shareUrlProvider
    }
}
