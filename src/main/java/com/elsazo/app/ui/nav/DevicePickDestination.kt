package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.DevicePickScreen

internal class DevicePickDestination(val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DevicePickScreen { mode ->
            ServiceLocator.tokenStore.deviceMode = mode
            // Clearing the whole stack means back from home returns neither to the picker nor to
            // the home and settings of the previous form.
            nav.navigate("home") { popUpTo(0) { inclusive = true } }
        }
    }
}
