/*
 * Shows a web page from the url and title route arguments, with a PIN gate in front when the route
 * asks for one and the branding config has a PIN.
 */
package com.elsazo.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.tv.TvAdultsGate
import com.elsazo.app.ui.web.WebScreen

/** Webview route target. */
class WebRouteContent(private val nav: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val webUrl = backStackEntry.arguments?.getString("url")?.takeIf { it.isNotBlank() }?.let { dec(it) }.orEmpty()
        val webTitle = backStackEntry.arguments?.getString("title")?.takeIf { it.isNotBlank() }?.let { dec(it) }
        val needsPin = backStackEntry.arguments?.getString("pin") == "1"
        val brand = ServiceLocator.branding.config
        // Remembering the flag keeps the page shown across recompositions once the gate is
        // unlocked.
        val gateUnlocked = remember { mutableStateOf(false) }
        // With a null branding config the gate is skipped, even when pin is "1".
        if (needsPin && brand?.hasPin == true && !gateUnlocked.value) TvAdultsGate(onUnlock = { gateUnlocked.value = true })
        else WebScreen(url = webUrl, titleHeader = webTitle, onBack = { nav.popBackStack() })
    }
}
