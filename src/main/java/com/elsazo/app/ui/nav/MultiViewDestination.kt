/*
 * Hosts MultiViewScreen as a navigation destination; its back callback pops only the current
 * entry, so the user returns to the screen beneath it on the stack.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.tv.MultiViewScreen

/** Multiview screen; back pops the stack. */
class MultiViewDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MultiViewScreen(onBack = { nav.popBackStack() })
    }
}
