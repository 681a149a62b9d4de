/*
 * Classifies why a video's play url could not be had. Each case carries the user-facing message
 * and the video id. Payment cases split into a rental and a bundle purchase, and the bundle case
 * lists the bundles and products that open the video.
 */
package co.cytero.common.data

import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.VideoId

/**
 * Why a video's play url could not be loaded; message is the text to show the user.
 */
sealed class LoadUrlException(message: String, val videoId: VideoId) : Exception(message) {

    /**
     * Sealed, so a when over PaymentRequired needs only Rental and Bundle.
     */
    sealed class PaymentRequired(message: String, videoId: VideoId) : LoadUrlException(message, videoId) {

        class Rental(message: String, videoId: VideoId) : PaymentRequired(message, videoId)

        class Bundle(
            message: String,
            videoId: VideoId,
            val recommendedBundleId: BundleId?,
            val bundleIds: List<BundleId>,
            val productIds: List<BundleId>
        ) : PaymentRequired(message, videoId)
    }

    class Geoblocked(message: String, videoId: VideoId) : LoadUrlException(message, videoId)

    class Unplayable(message: String, videoId: VideoId) : LoadUrlException(message, videoId)
}
