package co.cytero.core.billing

/** A store purchase: the receipt (originalJson + signature) and its token. */
data class PurchaseData(
    val sku: String,
    val originalJson: String,
    val signature: String,
    val token: String,
    val isAcknowledged: Boolean
)
