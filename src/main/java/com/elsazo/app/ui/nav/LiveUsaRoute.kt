package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.live.LiveListScreen
import com.elsazo.app.ui.live.PhoneLiveScreen
import com.elsazo.app.ui.tv.TvLiveGuideScreen

internal class LiveUsaRoute(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The admin's live layout 2 shows the channel list in every mode. Otherwise only the
        // "phone" device mode gets the phone layout, and any other mode shows the TV guide. All
        // open "live_usa".
        if (ServiceLocator.branding.liveLayout == 2) {
            LiveListScreen("live_usa", { id -> nav.navigate("player/live/$id") }, { nav.popBackStack() })
        } else if (ServiceLocator.tokenStore.deviceMode == "phone") {
            PhoneLiveScreen("live_usa", { nav.popBackStack() })
        } else {
            TvLiveGuideScreen("live_usa", { nav.popBackStack() })
        }
    }
}
