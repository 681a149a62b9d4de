/*
 * Parcelable series with id, title and optional description, for passing between Android
 * components.
 */
package co.cytero.core.data.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SeriesInfoEntity(
    val id: SeriesId,
    val title: String,
    val description: String?
) : Parcelable
