package co.cytero.videoapp.paywall.domain.entities

/** A subscription as the paywall shows it, with the perks it gives. */
data class PayWallSubscriptionInfo(val subscription: PayWallSubscription, val perks: List<String>)
