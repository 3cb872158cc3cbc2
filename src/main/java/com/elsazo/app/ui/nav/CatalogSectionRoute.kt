/*
 * Shows the catalog for one content kind and section, using the phone layout or the TV layout. A
 * row tap becomes a list route on phone and a grid route on TV. The TV layout also gets a search
 * action for the same kind.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.api.Row
import com.elsazo.app.ui.catalog.CatalogScreen
import com.elsazo.app.ui.tv.TvCatalogScreen

internal class CatalogSectionRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the exact value "series" selects SERIES. A missing or other value gives MOVIES.
        val kind = if (entry.arguments?.getString("kind") == "series") ContentKind.SERIES else ContentKind.MOVIES
        val section = entry.arguments?.getString("section")
        // Only the exact value "phone" picks the phone screens. A null or any other mode gets the
        // TV screens.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            CatalogScreen(
                kind, AppNavOpenItemPhone(nav),
                { row: Row ->
                    val type = if (row.isProvider) "provider" else "group"
                    // Provider rows are keyed by slug, falling back to rowName, and other rows by
                    // group. For example, a provider row with a null slug and rowName "X"
                    // navigates with value "X".
                    val value = if (row.isProvider) (row.slug ?: row.rowName) else (row.group ?: row.rowName)
                    val k = if (kind == ContentKind.SERIES) "series" else "movies"
                    nav.navigate("list/$k/$type/${enc(value)}")
                },
                sectionSlug = section,
            )
        } else {
            TvCatalogScreen(kind, AppNavOpenItemTv(nav),
                { row: Row ->
                    val type = if (row.isProvider) "provider" else "group"
                    val value = if (row.isProvider) (row.slug ?: row.rowName) else (row.group ?: row.rowName)
                    val k = if (kind == ContentKind.SERIES) "series" else "movies"
                    // This route has the same shape as the phone branch, but with the "grid"
                    // prefix instead of "list".
                    nav.navigate("grid/$k/$type/${enc(value)}")
                },
                { nav.navigate("search/${if (kind == ContentKind.SERIES) "series" else "movies"}") },
                sectionSlug = section)
        }
    }
}
