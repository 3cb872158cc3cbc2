/*
 * Shows the TV grid for the route's kind and filter, reading the arguments the same way as the
 * list destination, and passes a chosen item to openItem.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elsazo.app.data.ContentKind
import com.elsazo.app.ui.tv.TvGridScreen

internal class TvGridDestination(val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With mode "group" and value X, the grid gets group X and no provider; a mode other than
        // "provider" or "group" sets neither filter.
        val mode = entry.arguments?.getString("mode")
        val value = dec(entry.arguments?.getString("value") ?: "")
        // A kind of "series" picks series; any other kind, or none, picks movies.
        TvGridScreen(
            kind = if (entry.arguments?.getString("kind") == "series") ContentKind.SERIES else ContentKind.MOVIES,
            provider = value.takeIf { mode == "provider" },
            group = value.takeIf { mode == "group" },
            onItem = { openItem(nav, it) },
        )
    }
}
