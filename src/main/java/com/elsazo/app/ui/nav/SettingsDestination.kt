/*
 * Hosts the TV settings screen and turns each of its three actions into a navigation step.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.tv.TvSettingsScreen

/** Settings — logout, device picker and speed test. */
class SettingsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Logout calls the repository logout first, then opens login with home popped inclusive so
        // back can't reach it; the other two simply push on top.
        TvSettingsScreen(
            onLogout = { ServiceLocator.repository.logout(); nav.navigate("login") { popUpTo("home") { inclusive = true } } },
            onChangeForm = { nav.navigate("devicepick") },
            onSpeedTest = { nav.navigate("speedtest") },
        )
    }
}
