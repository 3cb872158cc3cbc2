package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.live.LiveListScreen
import com.elsazo.app.ui.live.PhoneLiveScreen
import com.elsazo.app.ui.tv.TvLiveGuideScreen

internal class LiveSectionRoute(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The slug comes from the route and falls back to "tv_live" when absent. The admin's live
        // layout 2 shows the channel list in every mode. Otherwise the "phone" mode picks the
        // phone layout, and everything else gets the TV guide.
        val slug = entry.arguments?.getString("slug") ?: "tv_live"
        if (ServiceLocator.branding.liveLayout == 2) {
            LiveListScreen(slug, { id -> nav.navigate("player/live/$id") }, { nav.popBackStack() })
        } else if (ServiceLocator.tokenStore.deviceMode == "phone") {
            PhoneLiveScreen(slug, { nav.popBackStack() })
        } else {
            TvLiveGuideScreen(slug, { nav.popBackStack() })
        }
    }
}
