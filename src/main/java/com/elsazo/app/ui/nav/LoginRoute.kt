/*
 * Shows the login screen and, once login succeeds, moves to device selection or home.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.login.LoginScreen

internal class LoginRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // With no device mode stored yet, the user picks one first, and the inclusive pop keeps
        // Back from returning to login.
        LoginScreen(onLoggedIn = {
            val dest = if (ServiceLocator.tokenStore.deviceMode == null) "devicepick" else "home"
            nav.navigate(dest) { popUpTo("login") { inclusive = true } }
        })
    }
}
