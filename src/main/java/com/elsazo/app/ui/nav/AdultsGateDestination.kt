package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.PhoneAdultsGate
import com.elsazo.app.ui.tv.TvAdultsGate

/**
 * AdultsGate — passcode confirm for the Adults section. Phone mode gets
 * PhoneAdultsGate, every other mode TvAdultsGate. On unlock both navigate
 * to the grid and drop the gate from the back stack.
 */
class AdultsGateDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Pops everything down to and including the "adults" entry before pushing the grid, so
        // back from the grid never lands on the gate.
        val onUnlocked = {
            nav.navigate("adults_grid") {
                popUpTo("adults") { inclusive = true }
            }
        }
        // Only the exact string "phone" picks the phone gate; any other mode falls through to the
        // TV gate.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            PhoneAdultsGate(onUnlocked = onUnlocked)
        } else {
            TvAdultsGate(onUnlock = onUnlocked)
        }
    }
}
