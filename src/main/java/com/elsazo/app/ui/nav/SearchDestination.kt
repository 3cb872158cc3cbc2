/*
 * Shows the search screen that matches the stored device mode, and both forms pass a chosen item
 * to openItem with this controller.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.PhoneSearchScreen
import com.elsazo.app.ui.tv.TvSearchScreen

internal class SearchDestination(val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the phone screen gets a back callback, which pops this destination off the stack.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            PhoneSearchScreen(onItem = { openItem(nav, it) }, onBack = { nav.popBackStack() })
        } else {
            TvSearchScreen(onItem = { openItem(nav, it) })
        }
    }
}
