package co.cytero.core.data.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A group videos are played from: a channel or a playlist. */
interface VideoGroupEntity : Parcelable {
    val id: ChannelId
    val title: String
}

/** A playlist played as a group of its videos; playlists get no ads. */
@Parcelize
data class PlaylistInfoEntity(
    override val id: ChannelId,
    override val title: String,
    val videos: List<VideoId>
) : VideoGroupEntity
