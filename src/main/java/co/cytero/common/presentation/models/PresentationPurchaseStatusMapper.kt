/*
 * Maps the purchase service's statuses to screen statuses, taking the user message from string
 * resources through the given context.
 */
package co.cytero.common.presentation.models

import android.content.Context
import co.cytero.common.patterns.Mapper
import co.cytero.videoapp.R
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseStatus

class PresentationPurchaseStatusMapper(private val context: Context) :
    Mapper<PurchaseStatus, PresentationPurchaseStatus> {

    /**
     * A completed purchase whose receipt was not synchronized gets its own message. Initiated and
     * cancelled carry no text.
     */
    override fun map(input: PurchaseStatus): PresentationPurchaseStatus = when (input) {
        PurchaseStatus.Initiated -> PresentationPurchaseStatus.Initiated
        PurchaseStatus.Cancelled -> PresentationPurchaseStatus.Cancelled
        is PurchaseStatus.Completed -> PresentationPurchaseStatus.Completed(
            context.getString(
                if (input.wasReceiptSynchronized) R.string.purchase_completed
                else R.string.purchase_completed_not_synchronized
            )
        )
        PurchaseStatus.Failed -> PresentationPurchaseStatus.Failed(context.getString(R.string.purchase_failed))
    }
}
