/*
 * Drives the whole MainActivity under Robolectric against StubServer, checking what happens around
 * the screens rather than inside them. Each test prepares the token store, launches the activity
 * with Compose's clock held still, then steps the Compose clock and the main looper in 50 ms
 * slices until a text or flag shows up. The tests cover the first-run login and device pick, a
 * stored session and an offline start, a rejected token, the expired-account gate, foreground and
 * cast handling on TV, the screensaver, and the PIN for the adult section. The @After hook resets
 * LivePlayback and ScreensaverState, which are process-wide objects, so they do not carry over
 * into the next test.
 */
package com.elsazo.app.nav

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ActivityScenario
import com.elsazo.app.AppTest
import com.elsazo.app.MainActivity
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.CastCommand
import com.elsazo.app.core.CastReceiver
import com.elsazo.app.core.SessionState
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.stub.StubServer
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start and what MainActivity and Nav.kt do around the screens. */
@Config(qualifiers = "w960dp-h720dp")
class StartTest : AppTest() {
    /**
     * This is an empty rule because ActivityScenario in launch creates the activity and the rule
     * only reads its Compose content. The StandardTestDispatcher queues coroutines until the clock
     * or looper is stepped.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * This is lateinit and close checks it, so a test that fails before launch still tears down
     * cleanly.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * LivePlayback and ScreensaverState live outside the activity, so closing the scenario alone
     * would leave playback or an active screensaver for the next test.
     */
    @After fun close() { LivePlayback.stop(); ScreensaverState.active = false; if (::scenario.isInitialized) scenario.close() }

    /**
     * Order matters here. login runs first, then the device mode is written. A null mode leaves
     * the choice open, so the form asks "¿Qué tipo de dispositivo es?" again, as
     * firstStartGoesThroughLoginAndDevicePick relies on.
     */
    private fun start(mode: String? = null, signedIn: Boolean = true) {
        if (signedIn) login()
        ServiceLocator.tokenStore.deviceMode = mode
        // This is the same code that tapping "Ahora no" stores in StartHomeTest, so the optional
        // update prompt stays hidden and does not cover the screens these tests look for.
        ServiceLocator.playback.skippedUpdateCode = 260
        launch()
    }
    /** Compose's clock moves only with [until], so the spinners' endless animations never hold the test. */
    private fun launch() {
        // This must be set before the activity launches, otherwise the first frames would already
        // advance on their own.
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * Each poll moves Compose time and the main looper by 50 ms before checking. ms is handed to
     * waitFor as its limit, 15 seconds by default.
     */
    private fun until(ms: Long = 15_000, cond: () -> Boolean) = waitFor(ms) {
        rule.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * On timeout it rethrows with every text currently on screen, gathered from each root, and
     * keeps the original error as the cause.
     */
    private fun see(text: String) = try { until { shown(text) } } catch (e: AssertionError) {
        throw AssertionError("\"$text\" not in " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { texts(it) }, e)
    }
    /**
     * This walks the tree depth-first: a node's own Text values come first, then its children's.
     */
    private fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap { texts(it) }
    /**
     * Back goes through the dispatcher, so whatever back callbacks the activity registered handle
     * it, just as a real back press would.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /** Types [user] and [pass] on the login form, signs in and picks the TV form. */
    private fun signInOnTheForm(user: String, pass: String) {
        see("Entrar")
        // This relies on field order on the form: the first editable node is the user and the
        // second is the password.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(pass)
        rule.onNodeWithText("Entrar").performClick()
        see("¿Qué tipo de dispositivo es?")
        rule.onNodeWithText("TV / Box").performClick()
    }

    @Test fun firstStartGoesThroughLoginAndDevicePick() {
        start(signedIn = false)
        signInOnTheForm(USER, PASS)
        see("TV en vivo")
        // Picking "TV / Box" is what stores "tv" as the device mode.
        assertEquals("tv", ServiceLocator.tokenStore.deviceMode)
        // Home is the root: back asks to leave the app.
        back()
        see("¿Desea salir de la aplicación?")
    }

    @Test fun storedSessionGoesHomeAndOfflineGoesToDownloads() {
        start("phone")
        see("Películas")
        scenario.close()
        // With no active network, the next launch opens the downloads screen instead of home.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        launch()
        see("Descargas")
    }

    @Test fun deadTokenReturnsToLoginWithAnEmptyBackStack() {
        start("tv")
        see("TV en vivo")
        // StubServer rejects this token, so the next session check fails.
        ServiceLocator.tokenStore.token = "dead"
        // Coming back to the front checks the session: a 401 ends it.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        see("Entrar")
        assertFalse(ServiceLocator.tokenStore.isLoggedIn())
        // The activity is captured so the test can later see that back finished it, which proves
        // login was the only entry on the back stack.
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        back()
        until { activity!!.isFinishing }
    }

    @Test fun inactiveAccountShowsTheExpiredGate() {
        // Signs in with the lapsed account directly, bypassing the form, unlike
        // signingInOnTheFormAsALapsedAccountShowsTheExpiredGate.
        login("vencido", "vencido123")
        ServiceLocator.tokenStore.deviceMode = "tv"
        ServiceLocator.playback.skippedUpdateCode = 260
        launch()
        // The test waits for the session flag first, so a missing title can be told apart from a
        // session check that never ran.
        until { SessionState.accountExpired }
        see(ServiceLocator.branding.expiredTitle)
    }

    @Test fun signingInOnTheFormAsALapsedAccountShowsTheExpiredGate() {
        start(signedIn = false)
        signInOnTheForm("vencido", "vencido123")
        see(ServiceLocator.branding.expiredTitle)
    }

    @Test fun tvForegroundLeavesThePlayerAndCastNavigates() {
        start("tv")
        see("TV en vivo")
        // On a device the startup provider drives ProcessLifecycleOwner; Robolectric runs no providers.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The state is set by hand so the app sees the process in the foreground.
        process.currentState = Lifecycle.State.RESUMED
        // The receiver runs on TV: a phone's command opens its route.
        until { CastReceiver.pending.value == null }
        CastReceiver.pending.value = CastCommand("live", 1001)
        // The command counts as handled when the player asks StubServer to play live channel 1001;
        // home leaving the screen confirms the route changed.
        until { StubServer.requests.any { it.startsWith("play?type=live&id=1001") } }
        until { !shown("TV en vivo") }
        // Back from the background with a player on top: home again.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        see("TV en vivo")
    }

    @Test fun screensaverShowsWhenIdleAndGoesOnAKey() {
        start("tv")
        see("TV en vivo")
        // Backdating the last poke by the full IDLE_MS makes the idle limit already reached, so
        // the screensaver should turn on at the next check.
        ScreensaverState.lastPoke = System.currentTimeMillis() - MainActivity.IDLE_MS
        until { ScreensaverState.active }
        // A DPAD_CENTER key-down through dispatchKeyEvent counts as activity and ends the
        // screensaver.
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
        until { !ScreensaverState.active }
        // Nothing shows while a player is on screen.
        ScreensaverState.enterPlayer()
        ScreensaverState.lastPoke = System.currentTimeMillis() - MainActivity.IDLE_MS
        // This steps the clocks before the check, with the last poke again a full IDLE_MS old.
        until(3_000) { true }
        assertFalse(ScreensaverState.active)
        // This pairs with enterPlayer, so later tests do not start as if a player were open.
        ScreensaverState.leavePlayer()
    }

    // Tall enough for the whole side menu.
    @Config(qualifiers = "w960dp-h1600dp")
    @Test fun adultWebSectionAsksThePinFirst() {
        // This needs the taller qualifier above, otherwise "Sala privada" would not be in the side
        // menu.
        start("tv")
        see("Sala privada")
        rule.onNodeWithText("Sala privada").performClick()
        see("Contenido +18")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("1234")
        rule.onNodeWithText("Entrar").performClick()
        // Success means the PIN dialog is gone and the menu entry shows again.
        until { !shown("Contenido +18") && shown("Sala privada") }
    }
}
