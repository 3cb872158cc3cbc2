package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.live.LiveListScreen
import com.elsazo.app.ui.live.PhoneLiveScreen
import com.elsazo.app.ui.tv.TvLiveGuideScreen

/** Live route target. */
class LiveRouteContent(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = { nav.popBackStack() }
        // The admin's live layout 2 shows the channel list in every mode. Otherwise only the
        // "phone" mode gets the phone screen, and every other mode gets the TV guide. All use the
        // same back action.
        if (ServiceLocator.branding.liveLayout == 2) LiveListScreen(null, { id -> nav.navigate("player/live/$id") }, onBack)
        else if (ServiceLocator.tokenStore.deviceMode == "phone") PhoneLiveScreen(null, onBack) else TvLiveGuideScreen(onBack = onBack)
    }
}
