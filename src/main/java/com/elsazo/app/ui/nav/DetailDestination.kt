/*
 * Shows the detail screen for the entry's type and id, picked by device mode, and hands it a play
 * callback that navigates to a player route.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.detail.DetailScreen
import com.elsazo.app.ui.tv.TvDetailScreen

internal class DetailDestination(val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing type falls back to "movie", and missing arguments give id 0.
        val type = entry.arguments?.getString("type") ?: "movie"
        val id = entry.arguments?.getInt("id") ?: 0
        // For example, ("movie", 42, null, null, true) navigates to
        // player/movie/42?ext=&series=&start=1, since a null ext or series becomes an empty value.
        val onPlay = { t: String, iid: Int, ext: String?, series: Int?, fromStart: Boolean ->
            nav.navigate("player/$t/$iid?ext=${ext ?: ""}&series=${series ?: ""}&start=${if (fromStart) 1 else 0}")
        }
        // Any mode other than "phone", including null, gets the TV screen.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            DetailScreen(type, id, onPlay)
        } else {
            TvDetailScreen(type, id, onPlay)
        }
    }
}
