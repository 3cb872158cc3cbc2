/*
 * Builds the search screen from the type route argument, choosing the API type and the Spanish
 * title and placeholder from it. It then shows the phone or TV variant depending on the stored
 * device mode.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.PhoneSearchScreen
import com.elsazo.app.ui.tv.TvSearchScreen

class SearchRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val t = entry.arguments?.getString("type")
        // Any value other than "series", including a missing argument, falls back to "vod" and the
        // movie texts.
        val apiType = if (t == "series") "series" else "vod"
        val title = if (t == "series") "Buscar series" else "Buscar películas"
        val placeholder = if (t == "series") "Nombre de la serie…" else "Nombre de la película…"
        // Only the exact value "phone" selects the phone screen, which also gets a back callback.
        // Every other mode gets the TV screen.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            PhoneSearchScreen(AppNavOpenItemPhone(nav), { nav.popBackStack() }, apiType, title, placeholder)
        } else {
            TvSearchScreen(OpenItemRef(nav), apiType, title, placeholder)
        }
    }
}
