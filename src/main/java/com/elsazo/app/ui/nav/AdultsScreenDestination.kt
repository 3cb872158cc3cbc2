/*
 * Picks the Adults UI from the stored device mode on each composition and turns its callbacks into
 * navigation calls on the shared controller.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.PhoneAdultsScreen
import com.elsazo.app.ui.tv.TvAdultsScreen

/**
 * The Adults section screen — phone mode gets PhoneAdultsScreen, every other
 * mode TvAdultsScreen. Scenes open in the live player.
 */
class AdultsScreenDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Exact string match: any other deviceMode value, empty included, falls through to the TV
        // screen.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            PhoneAdultsScreen(
                onOpenItem = { item -> openItem(nav, item) },
                onOpenScene = { scene: Int -> nav.navigate("player/live/$scene") },
                onBack = { nav.popBackStack() },
            )
        } else {
            // Uses the same live route as phone, so scene 7 becomes player/live/7; no back
            // callback is passed here.
            TvAdultsScreen(
                onItem = { item -> openItem(nav, item) },
                onPlayLive = { scene: Int -> nav.navigate("player/live/$scene") },
            )
        }
    }
}
