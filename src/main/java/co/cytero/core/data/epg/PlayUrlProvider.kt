package co.cytero.core.data.epg

import co.cytero.common.data.LoadUrlException
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.EpgChannelId
import co.cytero.core.data.video.UrlData
import co.cytero.core.data.video.VideoUrlProvider
import io.reactivex.Single

/** Resolves the play url of an EPG channel; a channel locked behind bundles gives BundlesRequired. */
interface PlayUrlProvider {

    fun getPlayUrl(channel: EpgSource.Channel): Single<PlayUrlResult>

    sealed class PlayUrlResult {
        data class Success(val channelId: EpgChannelId, val urlData: UrlData) : PlayUrlResult()

        sealed class Error : PlayUrlResult() {
            class BundlesRequired(val bundleIds: List<BundleId>, val channelId: EpgChannelId) : Error()
            class Unplayable(val channelId: EpgChannelId) : Error()
        }
    }

    /** The url of the channel's stream video; never fails, errors become [PlayUrlResult.Error]s. */
    class Impl(private val videoUrlProvider: VideoUrlProvider) : PlayUrlProvider {
        override fun getPlayUrl(channel: EpgSource.Channel): Single<PlayUrlResult> {
            val stream = channel.stream ?: return Single.just(PlayUrlResult.Error.Unplayable(channel.id))
            return videoUrlProvider.getVideoUrlData(stream)
                .map<PlayUrlResult> { PlayUrlResult.Success(channel.id, it) }
                .onErrorReturn {
                    if (it is LoadUrlException.PaymentRequired.Bundle) PlayUrlResult.Error.BundlesRequired(it.bundleIds, channel.id)
                    else PlayUrlResult.Error.Unplayable(channel.id)
                }
        }
    }
}
