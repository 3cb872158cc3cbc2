/*
 * Reads the id and title arguments from the back-stack entry and shows the TV event screen, whose
 * back action pops the navigation stack.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.tv.TvEventScreen

/** Events route target. */
class EventRouteContent(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument bundle gives channel id 0.
        val eid = backStackEntry.arguments?.getInt("id") ?: 0
        val eventTitle = backStackEntry.arguments?.getString("title")?.takeIf { it.isNotBlank() }?.let { dec(it) }
        TvEventScreen(channelId = eid, title = eventTitle.orEmpty(), onBack = { nav.popBackStack() })
    }
}
