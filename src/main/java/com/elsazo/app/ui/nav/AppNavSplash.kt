/*
 * Picks where the app goes once the splash screen reports whether the user is logged in, then
 * replaces the splash with that route.
 */
package com.elsazo.app.ui.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.Net
import com.elsazo.app.ui.tv.TvSplashScreen

internal class AppNavSplash(private val ctx: Context, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        TvSplashScreen(onDone = { loggedIn ->
            val dest = when {
                !loggedIn -> "login"
                !Net.isOnline(ctx) -> "downloads"
                ServiceLocator.tokenStore.deviceMode == null -> "devicepick"
                else -> "home"
            }
            nav.navigate(dest) { popUpTo("splash") { inclusive = true } }
        })
    }
}
