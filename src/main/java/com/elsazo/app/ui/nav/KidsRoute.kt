/*
 * Shows the kids destination, choosing the phone or TV kids screen from the stored device mode and
 * sending a picked item to openItem.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.kids.KidsScreen
import com.elsazo.app.ui.tv.TvKidsScreen

internal class KidsRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Any mode other than exactly "phone", null included, gets the TV screen.
        if (ServiceLocator.tokenStore.deviceMode == "phone") {
            KidsScreen(onItemClick = { item -> openItem(nav, item) })
        } else {
            TvKidsScreen(onItem = { item -> openItem(nav, item) })
        }
    }
}
