/*
 * Shows the TV favorites screen. Live channels go straight to player/live with their id, and other
 * items go through the openItem function object.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.tv.TvFavoritesScreen

class TvFavoritesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // The first callback gets only an id, so no ext or series query is added to the live
        // route.
        TvFavoritesScreen({ id -> nav.navigate("player/live/$id") }, TvFavoritesOpenItemRef(nav))
    }
}
