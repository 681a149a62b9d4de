/*
 * Holds one subscription row's data: the subscription, its purchased flag and optional metadata,
 * all Java-serializable together.
 */
package co.cytero.videoapp.ui.fragment.subscriptions

import co.cytero.core.api.model.Subscription
import co.cytero.core.ui.viewmodel.bundles.ContentMetadata

import java.io.Serializable

data class SubscriptionItem(
        val subscription: Subscription,
        val isPurchased: Boolean,
        val metadata: ContentMetadata?
) : Serializable
