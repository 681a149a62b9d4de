package co.cytero.core.ui.viewmodel.bundles

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

/** What the user was about to watch when asked to buy (shown as the title of a PRODUCT). */
@Parcelize
data class ContentMetadata(val title: String?) : Parcelable, Serializable
