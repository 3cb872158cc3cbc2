/*
 * Shows the speed test screen with a back action that pops the navigation stack.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.SpeedTestScreen

class SpeedTestRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Neither the animation scope nor the back stack entry is read here.
        SpeedTestScreen({ nav.popBackStack() })
    }
}
