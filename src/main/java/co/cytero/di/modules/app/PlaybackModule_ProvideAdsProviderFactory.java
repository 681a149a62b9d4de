/*
 * Supplies AdsProvider instances for injection. It holds one Provider per dependency, and each get
 * call pulls a current value from all five and passes them to PlaybackModule.provideAdsProvider.
 * The constructor and the static create method only store the providers, so no dependency is
 * resolved until get runs. provideAdsProvider can also be called directly with ready values.
 */
package co.cytero.di.modules.app;

import co.cytero.core.data.ConsumerProvider;
import co.cytero.core.data.platform.ScreenSizeProvider;
import co.cytero.core.data.platform.TimeProvider;
import co.cytero.core.data.playback.ads.AdsProvider;
import co.cytero.videoapp.ads.url.AdsUrlBuilderFactory;
import co.cytero.videoapp.util.ApplicationSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PlaybackModule_ProvideAdsProviderFactory implements Factory<AdsProvider> {
    /**
     * Each provider field is read only inside get, in the order consumer, URL builder factory,
     * time, screen size, settings, which matches the module method's parameter order.
     */
    private final Provider<ConsumerProvider> consumerProvider;

    private final Provider<AdsUrlBuilderFactory> adsUrlBuilderFactoryProvider;

    private final Provider<TimeProvider> timeProvider;

    private final Provider<ScreenSizeProvider> screenSizeProvider;

    private final Provider<ApplicationSettings> applicationSettingsProvider;

    public PlaybackModule_ProvideAdsProviderFactory(Provider<ConsumerProvider> consumerProvider,
            Provider<AdsUrlBuilderFactory> adsUrlBuilderFactoryProvider, Provider<TimeProvider> timeProvider,
            Provider<ScreenSizeProvider> screenSizeProvider, Provider<ApplicationSettings> applicationSettingsProvider) {
        this.consumerProvider = consumerProvider;
        this.adsUrlBuilderFactoryProvider = adsUrlBuilderFactoryProvider;
        this.timeProvider = timeProvider;
        this.screenSizeProvider = screenSizeProvider;
        this.applicationSettingsProvider = applicationSettingsProvider;
    }

    @Override
    public AdsProvider get() {
        // Nothing is cached here, so each call builds a new AdsProvider from whatever the five
        // providers return at that moment.
        return provideAdsProvider(consumerProvider.get(), adsUrlBuilderFactoryProvider.get(), timeProvider.get(), screenSizeProvider.get(), applicationSettingsProvider.get());
    }

    public static PlaybackModule_ProvideAdsProviderFactory create(
            Provider<ConsumerProvider> consumerProvider,
            Provider<AdsUrlBuilderFactory> adsUrlBuilderFactoryProvider,
            Provider<TimeProvider> timeProvider,
            Provider<ScreenSizeProvider> screenSizeProvider,
            Provider<ApplicationSettings> applicationSettingsProvider) {
        return new PlaybackModule_ProvideAdsProviderFactory(consumerProvider, adsUrlBuilderFactoryProvider, timeProvider, screenSizeProvider, applicationSettingsProvider);
    }

    public static AdsProvider provideAdsProvider(ConsumerProvider consumerProvider, AdsUrlBuilderFactory adsUrlBuilderFactory, TimeProvider timeProvider, ScreenSizeProvider screenSizeProvider, ApplicationSettings applicationSettings) {
        // checkNotNullFromProvides throws a NullPointerException if the module method returns
        // null, so callers never receive a null AdsProvider.
        return Preconditions.checkNotNullFromProvides(PlaybackModule.provideAdsProvider(consumerProvider, adsUrlBuilderFactory, timeProvider, screenSizeProvider, applicationSettings));
    }
}
