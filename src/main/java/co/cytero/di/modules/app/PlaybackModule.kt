/*
 * Supplies AdsProvider to the Dagger graph by building AdsProviderImpl by hand. The placeholder
 * processor and the VMAP XML builder are created inside the method, not injected, so they exist
 * only inside that provider.
 */
package co.cytero.di.modules.app

import co.cytero.core.data.ConsumerProvider
import co.cytero.core.data.platform.ScreenSizeProvider
import co.cytero.core.data.platform.TimeProvider
import co.cytero.core.data.playback.ads.AdsProvider
import co.cytero.core.data.playback.ads.AdsProviderImpl
import co.cytero.core.data.playback.ads.VmapXmlBuilderImpl
import co.cytero.videoapp.ads.url.AdsUrlBuilderFactory
import co.cytero.videoapp.util.ApplicationSettings
import dagger.Module
import dagger.Provides
import tv.powr.core.data.playback.url.AdsUrlPlaceholdersProcessor

@Module
object PlaybackModule {

    /**
     * The method has no scope annotation, so each request builds a new provider unless the
     * component caches it.
     */
    @Provides
    @JvmStatic
    fun provideAdsProvider(
        consumerProvider: ConsumerProvider,
        adsUrlBuilderFactory: AdsUrlBuilderFactory,
        timeProvider: TimeProvider,
        screenSizeProvider: ScreenSizeProvider,
        applicationSettings: ApplicationSettings
    ): AdsProvider = AdsProviderImpl(
        consumerProvider,
        adsUrlBuilderFactory,
        AdsUrlPlaceholdersProcessor(applicationSettings, screenSizeProvider, timeProvider),
        VmapXmlBuilderImpl()
    )
}
