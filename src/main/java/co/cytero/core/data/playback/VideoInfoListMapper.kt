/*
 * An RxJava mapping function that turns a list of API video items into video entities, leaving out
 * the ad items.
 */
package co.cytero.core.data.playback

import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.entity.toVideoInfoEntity
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.functions.Function

class VideoInfoListMapper : Function<List<VideoItem>, Optional<List<VideoInfoEntity>>> {
    /**
     * Only ever returns Some, even when every item is an ad and the list comes out empty.
     */
    override fun apply(items: List<VideoItem>): Optional<List<VideoInfoEntity>> {
        // ad items are dropped from the list
        return Some(items
            .mapNotNull { item ->
                if (!item.isAds) item.toVideoInfoEntity() else null
            })
    }
}
