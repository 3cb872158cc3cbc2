/*
 * Lists events by passing isEvents = true to the phone or TV channel screen. Either screen opens a
 * picked channel as an event route carrying its id and its title after enc.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel
import com.elsazo.app.ui.live.ChannelsScreen
import com.elsazo.app.ui.tv.TvChannelsScreen

internal class EventListRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the exact value "phone" gets the phone list. Any other mode, including null, gets
        // the TV list. Both lists build the same event route.
        if (ServiceLocator.tokenStore.deviceMode == "phone")
            ChannelsScreen(isEvents = true, { ch: Channel -> nav.navigate("event/${ch.id}?title=${enc(ch.title)}") })
        else
            TvChannelsScreen(isEvents = true) { ch: Channel -> nav.navigate("event/${ch.id}?title=${enc(ch.title)}") }
    }
}
