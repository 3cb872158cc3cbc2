package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.live.PhoneLiveScreen
import com.elsazo.app.ui.tv.TvLiveGuideScreen

/** Live route target. */
class LiveRouteContent(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = { nav.popBackStack() }
        // Only the "phone" mode gets the phone screen; every other mode gets the TV guide. Both
        // use the same back action.
        if (ServiceLocator.tokenStore.deviceMode == "phone") PhoneLiveScreen(null, onBack) else TvLiveGuideScreen(onBack = onBack)
    }
}
