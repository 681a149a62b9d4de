package co.cytero.core.data.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** The id of something a user can play and may have to pay for: a video or an EPG channel. */
sealed class PlayableId : Parcelable {
    abstract val id: String
}

@Parcelize
data class VideoId(override val id: String) : PlayableId()

@Parcelize
data class EpgChannelId(override val id: String) : PlayableId()

@Parcelize
data class BundleId(val id: String) : Parcelable

@Parcelize
data class ChannelId(val value: String) : Parcelable

@Parcelize
data class SeriesId(val id: String) : Parcelable
