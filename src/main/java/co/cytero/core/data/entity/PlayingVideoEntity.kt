package co.cytero.core.data.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** The video being played together with the group it is played from. */
sealed class PlayingVideoEntity : Parcelable {
    abstract val video: VideoInfoEntity
    abstract val channel: VideoGroupEntity
    val title: String get() = video.title

    @Parcelize
    data class Video(override val video: VideoInfoEntity, override val channel: VideoGroupEntity) : PlayingVideoEntity()

    @Parcelize
    data class LiveEvent(override val video: VideoInfoEntity, override val channel: VideoGroupEntity) : PlayingVideoEntity()

    @Parcelize
    data class Episode(
        override val video: VideoInfoEntity,
        override val channel: VideoGroupEntity,
        val series: SeriesInfoEntity
    ) : PlayingVideoEntity()
}
