/*
 * Shows the continue-watching screen and turns a chosen entry into a player route: episodes go to
 * player/episode with their series id, anything else to player/movie with an empty series
 * argument, and back pops the stack.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.ContinueScreen

class ContinueRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // A null ext or seriesId becomes an empty string, so a movie with id 7 and no ext opens
        // player/movie/7?ext=&series=.
        ContinueScreen(
            onOpen = { c ->
                if (c.type == "episode") nav.navigate("player/episode/${c.id}?ext=${c.ext ?: ""}&series=${c.seriesId ?: ""}")
                else nav.navigate("player/movie/${c.id}?ext=${c.ext ?: ""}&series=")
            },
            onBack = { nav.popBackStack() },
        )
    }
}
