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
            // Removing "devicepick" itself means back from home does not return to the picker.
            nav.navigate("home") { popUpTo("devicepick") { inclusive = true } }
        }
    }
}
