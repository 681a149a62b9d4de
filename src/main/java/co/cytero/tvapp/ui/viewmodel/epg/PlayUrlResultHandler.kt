/*
 * Used as a function value on each play-URL result. It first clears the loading flag, then either
 * installs a playback subscription or, when the caller allows it, emits the channel's required
 * bundle ids.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import co.cytero.core.data.epg.PlayUrlProvider
import co.cytero.extenstions.rx2.SwapDisposable

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Starts playback once the play URL is resolved, or asks for the bundles
 * required to watch the channel.
 */
internal class PlayUrlResultHandler(
    private val isLoadingUrl: Observer<Boolean>,
    private val playbackDisposable: SwapDisposable,
    private val canHandleBundledVideoError: () -> Boolean,
    private val bundlesRequired: Observer<ChannelBundleIds>,
    private val startPlayback: (PlayUrlProvider.PlayUrlResult.Success) -> Disposable
) : (PlayUrlProvider.PlayUrlResult) -> Unit {
  override fun invoke(result: PlayUrlProvider.PlayUrlResult) {
    // Loading is cleared for every result. Errors other than BundlesRequired are otherwise
    // ignored.
    isLoadingUrl.onNext(false)
    if (result is PlayUrlProvider.PlayUrlResult.Success) {
      // The Disposable returned by startPlayback is stored through set, replacing whatever
      // playbackDisposable held.
      playbackDisposable.set { startPlayback(result) }
    } else if (result is PlayUrlProvider.PlayUrlResult.Error.BundlesRequired) {
      // The check runs per result, and a false answer drops the event. productIds is always empty
      // here.
      if (canHandleBundledVideoError()) {
        bundlesRequired.onNext(ChannelBundleIds(result.bundleIds,
            emptyList(), result.channelId))
      }
    }
  }
}
