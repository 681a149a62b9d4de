/*
 * An RxJava mapping function that converts one API video item into an entity wrapped in Some;
 * unlike the list mapper, it does not drop ad items.
 */
package co.cytero.core.data.playback

import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.entity.toVideoInfoEntity
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.functions.Function

class VideoInfoMapper : Function<VideoItem, Optional<VideoInfoEntity>> {

    override fun apply(t: VideoItem): Optional<VideoInfoEntity> {
        return Some(t.toVideoInfoEntity())
    }
}
