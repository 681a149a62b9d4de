/*
 * Parcelable channel with id, title and optional ads config, exposed as a VideoGroupEntity.
 */
package co.cytero.core.data.entity

import android.os.Parcelable
import co.cytero.core.api.model.AdsConfig
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChannelInfoEntity(
    override val id: ChannelId,
    override val title: String,
    val adsConfig: AdsConfig?
): Parcelable, VideoGroupEntity
