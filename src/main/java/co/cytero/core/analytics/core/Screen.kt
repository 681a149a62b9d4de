package co.cytero.core.analytics.core

/** A screen reported to analytics, by its name and parameters. */
sealed class Screen(val name: String) {
    object Subscription : Screen("subscription")
    object ConfirmSubscription : Screen("confirm_subscription")
    object Epg : Screen("epg")
    data class DiscoverCategory(val title: String, val categoryId: String) : Screen("discover_category")
}
