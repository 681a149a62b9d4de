package co.cytero.core.ui.viewmodel.bundles

import android.os.Parcelable
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.PlayableId
import kotlinx.android.parcel.Parcelize

/** Which bundles and products a bundles screen offers, and for which content. */
@Parcelize
data class BundleArgs(
    val bundleIds: List<BundleId>,
    val recommendedBundleId: BundleId?,
    val productIds: List<BundleId>,
    val playableId: PlayableId?,
    val metadata: ContentMetadata?
) : Parcelable
