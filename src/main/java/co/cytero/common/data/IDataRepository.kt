package co.cytero.common.data

import co.cytero.core.api.model.CategoryContent
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.ClientInfo
import co.cytero.core.api.model.VideoItem
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Main content: start info (the Discover categories), the directory's channels, client info and
 * the videos of each channel, loaded page by page.
 */
interface IDataRepository {

    /** Categories from the last receiveStartInfo, empty before. */
    val categories: List<CategoryContent>

    /** Channels from the last getDirectoryChannels, empty before. */
    val channels: List<Channel>

    fun receiveStartInfo(): Single<Boolean>

    fun getDirectoryChannels(directoryId: String): Single<List<Channel>>

    fun getClientInfo(): Single<ClientInfo>

    /** All videos of the channel loaded so far; the first page is requested on first use. */
    fun onChannelItemsLoaded(channel: Channel): Observable<List<VideoItem>>

    /** Requests the channel's next page unless one is loading or the last one was short. */
    fun loadMoreChannelItemsIfNeeded(channel: Channel)
}
