/*
 * Reads a player destination's arguments, fills in defaults, and passes them to PlayerScreen with
 * three navigation callbacks. Switching live channel or moving to the next episode removes the
 * current player entry before opening the new one, so the old player is not left on the back
 * stack.
 */
package com.elsazo.app.ui.nav

import android.util.Base64
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ui.player.PlayerScreen

internal class PlayerRoute(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val type = entry.arguments?.getString("type") ?: "live"
        // Without an arguments bundle the id defaults to 0.
        val id = entry.arguments?.getInt("id") ?: 0
        val ext = entry.arguments?.getString("ext")?.takeIf { s -> s.isNotBlank() }
        // Non-numeric text, such as "abc", gives a null series.
        val series = entry.arguments?.getString("series")?.takeIf { s -> s.isNotBlank() }?.toIntOrNull()
        // The local file path is passed as URL-safe Base64; an undecodable value is ignored.
        val localPath =
            entry.arguments?.getString("local")?.takeIf { s -> s.isNotBlank() }
                ?.let { b64 ->
                    runCatching {
                        String(Base64.decode(b64, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
                    }.getOrNull()
                }
        // Only the exact value "1" starts playback from the beginning.
        val fromStart = entry.arguments?.getString("start") == "1"
        val spSlug = entry.arguments?.getString("sp")?.takeIf { s -> s.isNotBlank() }
        val onLiveChannel: (Int) -> Unit = { nid ->
            nav.navigate("player/live/$nid?sp=${spSlug ?: ""}") {
                // This pattern must equal the registered player route; inclusive removes the
                // current player entry too.
                popUpTo("player/{type}/{id}?ext={ext}&series={series}&local={local}&start={start}&sp={sp}") { inclusive = true }
            }
        }
        val onBack: () -> Unit = { nav.popBackStack() }
        // The current series id is carried to the next episode, and a null value becomes an empty
        // query value.
        val onNextEpisode: (Int, String?) -> Unit = { nid, nextExt ->
            nav.navigate(
                "player/episode/$nid?ext=${nextExt ?: ""}&series=${series?.toString() ?: ""}",
            ) {
                popUpTo("player/{type}/{id}?ext={ext}&series={series}&local={local}&start={start}&sp={sp}") { inclusive = true }
            }
        }
        PlayerScreen(type, id, ext, series, localPath, fromStart, spSlug, onLiveChannel, onBack, onNextEpisode)
    }
}
