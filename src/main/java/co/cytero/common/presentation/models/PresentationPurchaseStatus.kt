package co.cytero.common.presentation.models

/** A purchase status as the screens show it, with the message to tell the user. */
sealed class PresentationPurchaseStatus {
    object Initiated : PresentationPurchaseStatus()
    object Cancelled : PresentationPurchaseStatus()
    class Completed(val message: String) : PresentationPurchaseStatus()
    class Failed(val message: String) : PresentationPurchaseStatus()
}
