/*
 * Fills the four injected fields of ChannelRowsFragment. One provider per dependency comes in
 * through create or the constructor. injectMembers asks each provider for a value and assigns it
 * straight to the matching field, in the order cache repository, data repository, menu router,
 * watch-later source. The static inject methods each set a single field, which requires those
 * fields to be visible from this package.
 */
package co.cytero.tvapp.ui.fragments;

import co.cytero.common.cache.ICacheRepository;
import co.cytero.common.data.IDataRepository;
import co.cytero.core.data.watchlater.WatchLaterSource;
import co.cytero.videoapp.ui.viewmodel.contextmenu.MenuRouter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChannelRowsFragment_MembersInjector implements MembersInjector<ChannelRowsFragment> {
  private final Provider<ICacheRepository> mCacheRepositoryProvider;

  private final Provider<IDataRepository> mDataRepositoryProvider;

  private final Provider<MenuRouter> menuRouterProvider;

  private final Provider<WatchLaterSource> watchLaterSourceProvider;

  public ChannelRowsFragment_MembersInjector(Provider<ICacheRepository> mCacheRepositoryProvider,
      Provider<IDataRepository> mDataRepositoryProvider, Provider<MenuRouter> menuRouterProvider,
      Provider<WatchLaterSource> watchLaterSourceProvider) {
    this.mCacheRepositoryProvider = mCacheRepositoryProvider;
    this.mDataRepositoryProvider = mDataRepositoryProvider;
    this.menuRouterProvider = menuRouterProvider;
    this.watchLaterSourceProvider = watchLaterSourceProvider;
  }

  /**
   * Factory equivalent to the constructor; it only stores the providers, and nothing is requested
   * until injectMembers runs.
   */
  public static MembersInjector<ChannelRowsFragment> create(
      Provider<ICacheRepository> mCacheRepositoryProvider,
      Provider<IDataRepository> mDataRepositoryProvider, Provider<MenuRouter> menuRouterProvider,
      Provider<WatchLaterSource> watchLaterSourceProvider) {
    return new ChannelRowsFragment_MembersInjector(mCacheRepositoryProvider,
        mDataRepositoryProvider, menuRouterProvider, watchLaterSourceProvider);
  }

  /**
   * Calls get() anew for every injection, so whether two fragments share an instance depends on
   * each provider's scope.
   */
  @Override
  public void injectMembers(ChannelRowsFragment instance) {
    injectMCacheRepository(instance, mCacheRepositoryProvider.get());
    injectMDataRepository(instance, mDataRepositoryProvider.get());
    injectMenuRouter(instance, menuRouterProvider.get());
    injectWatchLaterSource(instance, watchLaterSourceProvider.get());
  }

  public static void injectMCacheRepository(ChannelRowsFragment instance,
      ICacheRepository mCacheRepository) {
    instance.mCacheRepository = mCacheRepository;
  }

  public static void injectMDataRepository(ChannelRowsFragment instance,
      IDataRepository mDataRepository) {
    instance.mDataRepository = mDataRepository;
  }

  public static void injectMenuRouter(ChannelRowsFragment instance, MenuRouter menuRouter) {
    instance.menuRouter = menuRouter;
  }

  public static void injectWatchLaterSource(ChannelRowsFragment instance,
      WatchLaterSource watchLaterSource) {
    instance.watchLaterSource = watchLaterSource;
  }
}
