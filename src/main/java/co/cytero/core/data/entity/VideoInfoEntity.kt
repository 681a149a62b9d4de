package co.cytero.core.data.entity

import android.os.Parcelable
import co.cytero.core.api.model.Thumbnail
import kotlinx.android.parcel.Parcelize
import tv.powr.core.data.entity.playback.ads.VideoAdsInfo

/**
 * duration is in seconds and is 0 when the source has none.
 */
@Parcelize
data class VideoInfoEntity(
    val id: VideoId,
    val title: String,
    val description: String?,
    val duration: Long,
    val thumbnail: Thumbnail?,
    val adsInfo: VideoAdsInfo
) : Parcelable
