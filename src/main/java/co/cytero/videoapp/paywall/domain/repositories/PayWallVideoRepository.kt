package co.cytero.videoapp.paywall.domain.repositories

import io.reactivex.Maybe

/** The video the paywall was opened for, if any. */
interface PayWallVideoRepository {
    fun getVideoId(): Maybe<Int>

    class Impl(private val videoId: Int?) : PayWallVideoRepository {
        override fun getVideoId(): Maybe<Int> = videoId?.let { Maybe.just(it) } ?: Maybe.empty()
    }
}
