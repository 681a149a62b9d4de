/*
 * Carries the ad targeting data for one video and lets it travel as an Android Parcelable.
 * writeToParcel and Creator.createFromParcel must keep the same field order: two strings, the
 * serialized ads config, then the duration written as a presence flag. If one side changes without
 * the other, every later read is misaligned.
 */
package tv.powr.core.data.entity.playback.ads

import android.os.Parcel
import android.os.Parcelable

import co.cytero.core.api.model.VideoItemAdsConfig

data class VideoAdsInfo(
    val categoryName: String?,
    val externalId: String?,
    val adsConfig: VideoItemAdsConfig?,
    val duration: Int?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(categoryName)
            writeString(externalId)
            writeSerializable(adsConfig)
            // Presence flag followed by the value, or a single 0 when absent
            if (duration != null) {
                writeInt(1)
                writeInt(duration)
            } else {
                writeInt(0)
            }
        }
    }

    class Creator : Parcelable.Creator<VideoAdsInfo> {
        override fun createFromParcel(parcel: Parcel): VideoAdsInfo {
            return parcel.run {
                VideoAdsInfo(
                    categoryName = readString(),
                    externalId = readString(),
                    adsConfig = readSerializable() as VideoItemAdsConfig?,
                    duration = if (readInt() != 0) readInt() else null
                )
            }
        }

        override fun newArray(size: Int): Array<VideoAdsInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoAdsInfo> = Creator()
    }
}
