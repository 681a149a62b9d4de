/*
 * Loads content from the API and keeps the latest categories and directory channels in volatile
 * fields. Each channel's videos come from a ChannelPages entry made on first request. The entry
 * loads one page at a time and republishes the growing list through a BehaviorSubject, so a late
 * subscriber still gets everything loaded so far. The watch-later channel re-fetches its videos
 * whenever the saved list changes. loadMoreChannelItemsIfNeeded acts only on channels already
 * opened through onChannelItemsLoaded.
 */
package co.cytero.common.data

import co.cytero.core.api.model.CategoryContent
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.ClientInfo
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.watchlater.WatchLaterSource
import co.cytero.core.util.DPLog
import co.cytero.videoapp.api.CyteroApi
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class DataRepository(private val api: CyteroApi, private val watchLaterSource: WatchLaterSource) : IDataRepository {

    @Volatile
    override var categories: List<CategoryContent> = emptyList()
        private set

    @Volatile
    override var channels: List<Channel> = emptyList()
        private set

    /**
     * Guarded by synchronized(pages). It holds one entry per channel id, and entries are never
     * removed.
     */
    private val pages = HashMap<String, ChannelPages>()

    /**
     * On success the categories are stored and true is emitted. A failure leaves the previous
     * categories in place.
     */
    override fun receiveStartInfo(): Single<Boolean> =
        api.categories.doOnSuccess { categories = it }.map { true }

    override fun getDirectoryChannels(directoryId: String): Single<List<Channel>> =
        api.getDirectoryChannels(directoryId).doOnSuccess { channels = it }

    override fun getClientInfo(): Single<ClientInfo> = api.clientInfo

    override fun onChannelItemsLoaded(channel: Channel): Observable<List<VideoItem>> = if (channel.type == "watchList") {
        // The watch-later channel is the videos saved on the device, asked for again on each add or remove.
        watchLaterSource.content.switchMapSingle { api.getChannelVideos(channel.channelId, it.joinToString(",")) }
    } else synchronized(pages) {
        // Lookup, insert and the first loadNext run under one lock, so two concurrent first calls
        // share one entry and page 0 is requested once.
        pages[channel.channelId] ?: ChannelPages(channel.channelId).also {
            pages[channel.channelId] = it
            it.loadNext()
        }
    }.items

    override fun loadMoreChannelItemsIfNeeded(channel: Channel) {
        // The map lock is released before loadNext takes the entry's own lock. A channel that was
        // never opened is ignored.
        synchronized(pages) { pages[channel.channelId] }?.loadNext()
    }

    private inner class ChannelPages(private val channelId: String) {
        val items: BehaviorSubject<List<VideoItem>> = BehaviorSubject.create()
        private var nextPage = 0
        private var loading = false
        private var ended = false

        @Synchronized
        fun loadNext() {
            // At most one request is in flight per channel. Once a short page has arrived, further
            // calls do nothing.
            if (loading || ended) return
            loading = true
            // The callbacks may run on another thread, which is why onPage and onFailed lock like
            // loadNext.
            api.getChannelVideos(channelId, nextPage).subscribe({ page -> onPage(page) }, { error -> onFailed(error) })
        }

        @Synchronized
        private fun onPage(page: List<VideoItem>) {
            loading = false
            // The page counter advances only on success. With a page size of 20, a page of 20
            // videos leaves more to load, while a page of 12 sets ended.
            nextPage++
            ended = page.size < CyteroApi.PAGE_SIZE
            items.onNext((items.value ?: emptyList()) + page)
        }

        @Synchronized
        private fun onFailed(error: Throwable) {
            // A failed page may be asked for again.
            loading = false
            DPLog.e(error)
        }
    }
}
