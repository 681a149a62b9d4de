/*
 * Screen tracking behind an interface. The implementation forwards each screen to the shared
 * AnalyticsHelper, which writes to the logger.
 */
package co.cytero.core.analytics

import co.cytero.core.analytics.core.Screen

interface ScreenAnalytics {
    fun trackScreen(screen: Screen)

    /** Reports through [AnalyticsHelper]. */
    class Impl : ScreenAnalytics {
        override fun trackScreen(screen: Screen) = AnalyticsHelper.goingToScreen(screen)
    }
}
