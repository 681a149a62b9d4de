package co.cytero.videoapp.ui.fragment.subscriptions

import java.io.Serializable

/** What a subscription row binds: the bundle's channels, plan and prices, and whether it is owned. */
data class Item(
    val channels: List<String>,
    val planType: String?,
    val price: String?,
    val annualPrice: String?,
    val isPurchase: Boolean = false
) : Serializable {
    constructor(item: Item, isPurchase: Boolean) :
            this(item.channels, item.planType, item.price, item.annualPrice, isPurchase)
}
