@file:JvmName("VideoInfoEntityKt")

package co.cytero.core.data.entity

import co.cytero.core.api.model.VideoItem
import tv.powr.core.data.entity.playback.ads.VideoAdsInfo

/**
 * The locals shadow the receiver's same-named properties, which this suppression allows.
 */
@Suppress("NAME_SHADOWING")
fun VideoItem.toVideoInfoEntity(): VideoInfoEntity {
    val uid: String = uid
    // A missing title becomes an empty string.
    val title = title ?: ""
    val id = VideoId(uid)
    // Missing content details give 0 here, while the ads info below keeps the raw, possibly null,
    // value.
    val duration = mContentDetails?.mDurationInSec?.toLong() ?: 0L
    val videoSupplierUid = sourceUid
    val mediaDurationInSeconds = mContentDetails?.mDurationInSec

    return VideoInfoEntity(id, title, description, duration, thumbnail,
        VideoAdsInfo(
            categoryName,
            videoSupplierUid,
            adsConfig,
            mediaDurationInSeconds
        )
    )
}
