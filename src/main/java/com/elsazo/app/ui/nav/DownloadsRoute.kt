/*
 * Shows the downloads screen and, when a download is played, opens the player route for that
 * download's type and id with its local file path attached as a Base64 argument. Back pops the
 * stack.
 */
package com.elsazo.app.ui.nav

import android.util.Base64
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.DownloadsScreen

class DownloadsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // The route's type segment comes from the download itself. A missing ext or seriesId is
        // sent as an empty string.
        DownloadsScreen(
            onPlay = { d ->
                // URL-safe encoding keeps the local file path usable as a route argument
                val b64 = Base64.encodeToString(d.path.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
                nav.navigate("player/${d.type}/${d.id}?ext=${d.ext ?: ""}&series=${d.seriesId ?: ""}&local=$b64")
            },
            onBack = { nav.popBackStack() },
        )
    }
}
