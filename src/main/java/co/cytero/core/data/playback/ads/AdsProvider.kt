package co.cytero.core.data.playback.ads

import co.cytero.core.data.entity.PlayingVideoEntity
import com.gojuno.koptional.Optional
import io.reactivex.Single

/** The VMAP ads to play with a video, None for none. */
interface AdsProvider {
    fun provideAds(playingEntity: PlayingVideoEntity): Single<Optional<VmapAds>>
}
