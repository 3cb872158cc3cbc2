/*
 * Renders single screens and gates in a bare ComponentActivity and checks the start flow and home:
 * splash, login on TV and phone, the TV and phone homes, the update gate and APK download, the
 * expiry gate, and catalog refresh. Most tests sign in through AppTest's login first, then watch
 * callbacks, ServiceLocator state and what StubServer recorded. Several tests wrap a gate in key()
 * with a counter, so bumping the counter disposes the gate and builds it again, running its
 * startup checks a second time. Tests that change the shared home layout set it back before
 * ending.
 */
package com.elsazo.app.ui

import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.elsazo.app.AppTest
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.Updater
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.home.HomeScreen
import com.elsazo.app.ui.login.LoginScreen
import com.elsazo.app.ui.tv.TvHomeScreen
import com.elsazo.app.ui.tv.TvSplashScreen
import com.elsazo.stub.StubServer
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class StartHomeTest : AppTest() {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Waits up to 10 seconds for a node with the text; substring allows partial matches such as
     * the days-left warning.
     */
    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
    /** Advances Compose's clock and runs the main looper (the app's IO continuations) until [cond]. */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    @Test fun splashLoadsBrandingThenReportsSession() {
        var loggedIn: Boolean? = null
        // With no login, the splash reports false, but only after it has loaded branding with its
        // app name and two announcements.
        rule.setContent { TvSplashScreen { loggedIn = it } }
        until { loggedIn != null }
        assertEquals(false, loggedIn)
        assertEquals("Elsazo TV", ServiceLocator.branding.appName)
        assertEquals(2, ServiceLocator.branding.announcements.size)
    }

    @Test fun tvLoginChecksBlankWrongAndGood() {
        // Reporting leanback makes LoginScreen take its TV form.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        var done = false
        rule.setContent { LoginScreen(onLoggedIn = { done = true }) }
        // Submitting with both fields empty shows a message and does no sign-in.
        rule.onNodeWithText("Entrar").performClick()
        shows("Ingresa usuario y contraseña")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(USER)
        fields[1].performTextInput("mala")
        rule.onNodeWithText("Entrar").performClick()
        shows("Usuario o contraseña incorrectos")
        assertFalse(done)
        // The field is cleared first, so the correct password replaces the wrong one instead of
        // being added to it.
        fields[1].performTextClearance()
        fields[1].performTextInput(PASS)
        rule.onNodeWithText("Entrar").performClick()
        until { done }
    }

    @Test fun phoneLoginSignsIn() {
        var done = false
        rule.setContent { LoginScreen(onLoggedIn = { done = true }) }
        shows("Bienvenido")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(USER)
        fields[1].performTextInput(PASS)
        // The button is scrolled into view first because the phone form can be taller than the
        // screen.
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        until { done }
        assertEquals(USER, ServiceLocator.tokenStore.username)
    }

    @Config(qualifiers = "w1280dp-h720dp")
    @Test fun tvHomeOpensASectionInEachLayout() {
        login()
        val opened = mutableListOf<String>()
        rule.setContent { TvHomeScreen(onOpenSection = { opened += it.slug }, onLogout = {}) }
        // Each pass opens one more section, so after layout n the list holds n entries, each of
        // them "tv_live".
        for (layout in 1..5) {
            HomePref.set(layout)
            // Layouts 1 and 5 list functions in a side menu, the others show tiles in capitals.
            val label = if (layout == 1) "TV en vivo" else "TV EN VIVO"
            shows(label)
            // The live channel's tile (or side row) carries the "EN VIVO" tag.
            rule.onAllNodes(hasClickAction() and hasText("EN VIVO"))[0].performClick()
            until { opened.size == layout }
        }
        assertEquals(List(5) { "tv_live" }, opened)
        // The layout is put back to 0 so later tests start from the default.
        HomePref.set(0)
    }

    @Test fun phoneHomeTilesNoticesExitAndLogout() {
        login()
        // Branding is loaded and the shown flag cleared so the announcement dialog appears again
        // for this screen.
        runBlocking { ServiceLocator.branding.load(ServiceLocator.repository) }
        ServiceLocator.branding.announcementsShown = false
        val opened = mutableListOf<Section>()
        var loggedOut = false
        rule.setContent { HomeScreen(onOpenSection = { opened += it }, onLogout = { loggedOut = true }) }
        shows("¡Nuevos estrenos!")
        rule.onNodeWithText("Entendido").performClick()
        gone("¡Nuevos estrenos!")
        // Server sections, local tiles and the branding's web links.
        shows("Películas")
        val grid = rule.onNode(hasScrollAction())
        // Scrolling to each tag in turn proves every kind of tile is in the grid: a server
        // section, local tiles, and the first web link.
        for (t in listOf("home-movies", "home-favs", "home-guia", "home-web_0")) grid.performScrollToNode(hasTestTag(t))
        rule.onNodeWithTag("home-web_0").performClick()
        assertEquals("Radio en vivo", opened.single().name)
        grid.performScrollToNode(hasTestTag("home-exit"))
        rule.onNodeWithTag("home-exit").performClick()
        shows("¿Desea salir de la aplicación?")
        rule.onNodeWithText("Cancelar").performClick()
        gone("¿Desea salir de la aplicación?")
        // "Cancelar" closes the exit dialog without adding a section; the first "Salir" node then
        // calls onLogout.
        assertEquals(1, opened.size)
        rule.onAllNodes(hasText("Salir"))[0].performClick()
        assertTrue(loggedOut)
    }

    @Test fun updateGateDownloadsChecksAndInstalls() {
        rule.setContent { UpdateGate() }
        shows("Actualización disponible")
        // Showing the gate registers the device exactly once.
        assertEquals(1, StubServer.recorded("device-register").size)
        rule.onNodeWithText("Actualizar").performClick()
        // A download that passes its checks ends with an install session in the package installer.
        until(15_000) { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
    }

    @Test fun skippedOptionalUpdateStaysHidden() {
        // shown is the key, so increasing it rebuilds UpdateGate. The rebuilt gate asks app-update
        // a second time but stays hidden because code 260 is stored as skipped.
        var shown by mutableStateOf(0)
        rule.setContent { key(shown) { UpdateGate() } }
        shows("Ahora no")
        rule.onNodeWithText("Ahora no").performClick()
        gone("Actualización disponible")
        assertEquals(260, ServiceLocator.playback.skippedUpdateCode)
        shown++
        until { StubServer.requests.count { it.startsWith("app-update") } == 2 }
        rule.waitForIdle()
        gone("Actualización disponible")
    }

    @Test fun updateWithWrongShaIsRefused() {
        val url = StubServer.start() + "update/elsazo-2.8.0.apk"
        // A checksum that does not match makes download throw IOException; with null the check is
        // skipped and a non-empty file comes back.
        val err = runCatching { Updater.download(app, url, 260, "00ff", {}) }.exceptionOrNull()
        assertTrue(err is IOException)
        assertTrue(Updater.download(app, url, 260, null, {}).length() > 0)
    }

    @Test fun expiryGateWarnsThenShowsExpired() {
        login()
        val day = 86_400L
        // Expiry is 2 days minus 60 seconds away, 172,740 seconds in all, which must read as "Te
        // quedan 2 días."
        ServiceLocator.tokenStore.expDate = System.currentTimeMillis() / 1000 + 2 * day - 60
        var k by mutableStateOf(0)
        rule.setContent { key(k) { ExpiryGate() } }
        shows("Te quedan 2 días.", substring = true)
        // Moving expiry one day into the past and bumping k rebuilds the gate, which now shows the
        // expired title.
        ServiceLocator.tokenStore.expDate = System.currentTimeMillis() / 1000 - day
        k++
        shows(ServiceLocator.branding.expiredTitle)
    }

    @Test fun newCatalogVersionBumpsAutoRefresh() {
        login()
        var changes = 0
        // AutoRefresh increments changes when it fires, and the button runs forceRefresh on
        // GlobalScope.
        rule.setContent { AutoRefresh { changes++ }; com.elsazo.app.ui.components.RefreshButton(false, { ContentVersion.forceRefresh(kotlinx.coroutines.GlobalScope) }) }
        // A refresh whose scope is cancelled before it runs does not block the next one.
        ContentVersion.forceRefresh(CoroutineScope(Job()).apply { cancel() })
        // refreshing must fall back to false after the cancelled refresh, otherwise the button's
        // refresh below could not start.
        until { !ContentVersion.refreshing }
        // After the bump, one tap produces exactly one change, and the stored version becomes "2".
        StubServer.bumpCatalogVersion()
        rule.onNodeWithText("Actualizar").performClick()
        until { changes == 1 }
        assertEquals("2", ContentVersion.value)
    }
}
