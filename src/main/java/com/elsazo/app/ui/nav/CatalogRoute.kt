/*
 * Renders the catalog destination for both content kinds, choosing the phone or TV catalog screen
 * from the stored device mode. Item clicks go to openItem, and a row's end click builds a route
 * from the kind, the row type and a value passed through enc: a list route on phone and a grid
 * route otherwise.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.ui.catalog.CatalogScreen
import com.elsazo.app.ui.tv.TvCatalogScreen

internal class CatalogRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Only the exact argument "series" selects SERIES, so a missing argument or any other
        // string falls back to MOVIES.
        val kind = if (entry.arguments?.getString("kind") == "series") ContentKind.SERIES else ContentKind.MOVIES
        // Only the exact mode "phone" takes this branch, so a null or any other mode gets the TV
        // screen.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            // For example, a provider row in series with a null slug and rowName "Top" becomes
            // "list/series/provider/" followed by enc("Top").
            CatalogScreen(
                kind = kind,
                onItemClick = { item -> openItem(nav, item) },
                onRowEndClick = { row ->
                    val m = if (row.isProvider) "provider" else "group"
                    val v = (if (row.isProvider) row.slug else row.group) ?: row.rowName
                    val k = if (kind == ContentKind.SERIES) "series" else "movies"
                    nav.navigate("list/$k/$m/${enc(v)}")
                },
            )
        } else {
            // The TV screen also gets a search route for the current kind.
            TvCatalogScreen(
                kind = kind,
                onItemClick = { item -> openItem(nav, item) },
                onRowEndClick = { row ->
                    val m = if (row.isProvider) "provider" else "group"
                    val v = (if (row.isProvider) row.slug else row.group) ?: row.rowName
                    val k = if (kind == ContentKind.SERIES) "series" else "movies"
                    nav.navigate("grid/$k/$m/${enc(v)}")
                },
                onSearchClick = {
                    nav.navigate("search/${if (kind == ContentKind.SERIES) "series" else "movies"}")
                },
            )
        }
    }
}
