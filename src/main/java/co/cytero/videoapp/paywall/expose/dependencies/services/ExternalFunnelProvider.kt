package co.cytero.videoapp.paywall.expose.dependencies.services

/** The funnel that opened the paywall: which bundle it sells. */
interface ExternalFunnelProvider {
    fun getBundleId(): String
}
