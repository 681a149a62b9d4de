/*
 * This is a paywall subscription, holding its id, product id and payment frequency, and it is
 * compared by value.
 */
package co.cytero.videoapp.paywall.domain.entities

data class PayWallSubscription(val id: String, val productId: String, val paymentFrequency: String)
