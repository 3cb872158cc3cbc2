/*
 * Builds the home screen and sends each opened section to a navigation route. The phone and TV
 * home screens get the same two callbacks. One records the section's slug in HomeFocusState and
 * picks a route. The other logs out and returns to login. The token store's device mode picks
 * which screen is shown.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.HomeFocusState
import com.elsazo.app.ui.home.HomeScreen
import com.elsazo.app.ui.tv.TvHomeScreen

/** Home route target. */
class HomeRouteContent(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val isPhone = ServiceLocator.tokenStore.deviceMode == "phone"
        // The checks run in order: a web section with a non-blank url comes first, then spotlight,
        // then the fixed slug list, and only then does the type choose a catalog or live route.
        val onOpenSection: (Section) -> Unit = { s ->
            HomeFocusState.lastSlug = s.slug     // remember the section the user opened
            if (s.type == "web" && !s.url.isNullOrBlank()) {
                // A web section with a blank url skips this branch and falls through to the later
                // checks.
                nav.navigate("web?url=${enc(s.url)}&title=${enc(s.name)}&pin=${if (s.requiresPin) "1" else "0"}")
            } else if (s.type == "spotlight") {
                nav.navigate("spotlight/${s.slug}")
            } else when (s.slug) {
                "continue" -> nav.navigate("continue")
                "downloads" -> nav.navigate("downloads")
                "favs" -> nav.navigate("favorites")
                "settings" -> nav.navigate("settings")
                "search" -> nav.navigate("search")
                "kids" -> nav.navigate("kids")
                "events" -> nav.navigate("events")
                "adults" -> nav.navigate("adults")
                "multiview" -> nav.navigate("multiview")
                else -> when (s.type) {
                    "movies" -> nav.navigate("catalog_sec/movies/${s.slug}")
                    "series" -> nav.navigate("catalog_sec/series/${s.slug}")
                    else -> nav.navigate("live_sec/${s.slug}")
                }
            }
        }
        // Popping home inclusively means back from login cannot return to home.
        val onLogout: () -> Unit = {
            ServiceLocator.repository.logout()
            nav.navigate("login") { popUpTo("home") { inclusive = true } }
        }
        if (isPhone) HomeScreen(onOpenSection = onOpenSection, onLogout = onLogout)
        else TvHomeScreen(onOpenSection = onOpenSection, onLogout = onLogout)
    }
}
