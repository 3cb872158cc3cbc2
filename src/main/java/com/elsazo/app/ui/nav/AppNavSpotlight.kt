/*
 * Shows the spotlight screen for the slug in the route and turns a picked item into a player or
 * detail route depending on its type.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.data.api.SpotlightItem
import com.elsazo.app.ui.tv.TvSpotlightScreen

internal class AppNavSpotlight(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument yields an empty slug rather than null.
        val slug = entry.arguments?.getString("slug") ?: ""
        // "live" opens the player and carries the slug as sp. "series" opens series detail. Any
        // other type, including unknown ones, falls to movie detail.
        TvSpotlightScreen(slug = slug, onOpenItem = { sp: SpotlightItem ->
            if (sp.type == "live") nav.navigate("player/live/${sp.id}?sp=$slug")
            else nav.navigate("detail/${if (sp.type == "series") "series" else "movie"}/${sp.id}")
        }, onBack = { nav.popBackStack() })
    }
}
