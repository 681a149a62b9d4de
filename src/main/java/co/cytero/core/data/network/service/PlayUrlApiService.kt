package co.cytero.core.data.network.service

import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.network.NetworkResult
import co.cytero.videoapp.api.CyteroApi
import io.reactivex.Single

interface PlayUrlApiService {

    /** A failed request is a NetworkResult.Error, never an error of the Single. */
    fun getVideoUrl(videoId: VideoId): Single<NetworkResult<PlayUrlResponse>>

    class Impl(private val api: CyteroApi) : PlayUrlApiService {
        override fun getVideoUrl(videoId: VideoId): Single<NetworkResult<PlayUrlResponse>> =
            api.getPlayUrl(videoId.id)
                .map<NetworkResult<PlayUrlResponse>> { NetworkResult.Success(it) }
                .onErrorReturn { NetworkResult.Error(it) }
    }
}
