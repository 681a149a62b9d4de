/*
 * Parcelable video record, plus a mapper that builds it from a VideoItem, filling a missing title
 * and duration with defaults and bundling the ad data into VideoAdsInfo.
 */
package co.cytero.core.data.entity

import android.os.Parcelable
import co.cytero.core.api.model.Thumbnail
import co.cytero.core.api.model.VideoItem
import kotlinx.android.parcel.Parcelize
import tv.powr.core.data.entity.playback.ads.VideoAdsInfo

@Parcelize
data class VideoInfoEntity(
    val id: VideoId,
    val title: String,
    val description: String?,
    val duration: Long,
    val thumbnail: Thumbnail?,
    val adsInfo: VideoAdsInfo
) : Parcelable

@Suppress("NAME_SHADOWING")
fun VideoItem.toVideoInfoEntity(): VideoInfoEntity {
    val uid: String = uid
    val title = title ?: ""
    val id = VideoId(uid)
    // Missing content details or duration give 0L here, while the ads info below gets the raw
    // nullable value.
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
