package com.elsazo.app.nav

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.elsazo.app.AppTest
import com.elsazo.app.MainActivity
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.ContinueItem
import com.elsazo.app.data.Repository
import com.elsazo.app.data.api.ApiClient
import com.elsazo.app.data.api.RaidApi
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Walks Nav.kt's routes from MainActivity: each opens its screen, back returns to the opener. No
 * compose rule: its effect dispatcher would run the speed test's Dispatchers.IO work on the main
 * thread, so the app runs on its own, driven by the main looper and touches. Not walked, as no UI
 * reaches them: "catalog/{kind}" (nothing navigates there) and "live" (only the mini player opens
 * it, for a stream without section, which only "live" itself starts).
 */
@Config(qualifiers = "w1280dp-h2000dp")
class RouteWalkTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val home = "La cuenta vence el"

    private fun until(ms: Long = 20_000, cond: () -> Boolean) =
        waitFor(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }
    /** The screen's semantics nodes, laid out first as a compose rule would (no view traversal runs here). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        fun find(v: View): List<SemanticsNode> = (v as? ViewRootForTest)?.run { measureAndLayoutForTest(); all(semanticsOwner.rootSemanticsNode) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        var out = emptyList<SemanticsNode>()
        scenario.onActivity { out = find(it.window.decorView) }
        return out
    }
    private fun SemanticsNode.label() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
    private fun seen(t: String) = nodes().any { t in it.label() }
    /** Touches the first clickable node labelled [t], as a finger would. */
    private fun click(t: String) {
        var n: SemanticsNode? = null
        until { n = nodes().firstOrNull { SemanticsActions.OnClick in it.config && t in it.label() }; n != null }
        val c = n!!.boundsInWindow.center
        val now = SystemClock.uptimeMillis()
        scenario.onActivity { a -> listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { a.dispatchTouchEvent(MotionEvent.obtain(now, now, it, c.x, c.y, 0)) } }
    }

    /** From the screen showing [from], [label] opens one showing [expect]; back (confirming an exit dialog) returns. */
    private fun walk(from: String, label: String, expect: String, inner: () -> Unit = {}) {
        click(label)
        until { seen(expect) && !seen(from) }
        inner()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { seen(from) || seen("¿Salir") }
        if (!seen(from)) click("Salir")
        until { seen(from) }
    }

    /** Signed in on TV with the update offer skipped and the notices seen: MainActivity through the splash to the home. */
    private fun openHome() {
        login()
        ServiceLocator.tokenStore.deviceMode = "tv"
        ServiceLocator.playback.skippedUpdateCode = 260
        ServiceLocator.branding.announcementsShown = true
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { seen(home) }
    }

    @Test fun everyRouteOpensItsScreenAndBackReturns() {
        ServiceLocator.continueStore.save(ContinueItem("movie", 101, "mp4", title = "El último verano", position = 5_000, duration = 30_000))
        openHome()

        for ((label, expect) in listOf(
            "TV en vivo" to "Deportes", "Copa 2026" to "Copa 2026: la inauguración", "Multivista" to "Elegir canal",
            "Niños" to "Isla de los sueños", "Guía TV" to "Guía TV", "Continuar viendo" to "El último verano",
            "Descargas" to "No tienes descargas.", "Favoritos" to "Aún no tienes favoritos", "Buscar" to "Escribe al menos 2 letras",
        )) walk(home, label, expect)
        // The event screen asks before leaving ("¿Salir del evento?"), which walk confirms.
        walk(home, "Eventos", "CATEGORÍAS") { walk("CATEGORÍAS", "Liga: Águilas vs Tigres", "") }
        walk(home, "Películas", "Ver todo") {
            walk("Ver todo", "Ver todo", "Fuego cruzado")
            walk("Ver todo", "Buscar", "Buscar películas")
            walk("Ver todo", "Fuego cruzado", "Reproducir") {
                walk("Reproducir", "Reproducir", "") { until { StubServer.requests.any { it.startsWith("media/movie/102.") } } }
            }
        }
        // The PIN gate gives way to the grid, so back from the grid returns home.
        walk(home, "Adultos", "Ingresa el PIN parental") {
            nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("1234"))
            click("Entrar")
            until { seen("Adultos +18") }
        }
        // Back once the measure ends, with both rates shown.
        walk(home, "Ajustes", "Control parental") {
            walk("Control parental", "Prueba de velocidad", "Subida") { until(60_000) { nodes().count { " Mbps" in it.label() } == 2 } }
        }

        // Settings → device pick → phone home: phone-only routes.
        click("Ajustes"); click("Tipo de dispositivo")
        click("Celular / Tablet")
        until { seen(home) }
        walk(home, "Películas", "Ver todo") { walk("Ver todo", "Ver todo", "#") }
        walk(home, "TV USA", "USA en español") { until { LivePlayback.active } }
        // Leaving the live screen minimizes it; the mini player expands to the "live_usa" route.
        walk(home, "Expandir", "USA en español")
        click("Cerrar")
        until { !LivePlayback.active }
        click("Salir")  // the phone home's sign-out → login
        until { seen("Entrar") }
    }

    @Test fun liveLayoutTwoOpensTheChannelListWhereAChannelPlays() {
        openHome()
        // The stand-in sends live_layout 1; the branding reloads as if the admin had set 2.
        val api = ApiClient.create(ServiceLocator.tokenStore)
        val admin = object : RaidApi by api {
            override suspend fun appConfig(tenant: String?) = api.appConfig(tenant).let { it.copy(config = it.config?.copy(liveLayout = 2)) }
        }
        runBlocking { ServiceLocator.branding.load(Repository(admin, ServiceLocator.tokenStore)) }
        click("TV en vivo")
        until { seen("Canales en vivo") && seen("Deportes Total") && seen("Kids Animados") }
        click("Deportes Total")
        until { StubServer.requests.any { it.startsWith("media/live/1003.") } }
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }
}
