/*
 * Base for screen tests: show signs in, loads branding and composes one screen. until advances the
 * main looper's clock and waits for Compose before each check. The lookup helpers match text as a
 * substring unless exact is set, and click and type act on the first match or on a text field
 * picked by index.
 */
package com.elsazo.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hosts one screen in a ComponentActivity, signed in as demo (PIN 1234) with the branding loaded. */
@Config(qualifiers = "w1280dp-h800dp")
abstract class UiTest : AppTest() {
    /**
     * Declared without an order, so it runs inside AppTest's snapshot rule, which has order
     * Int.MIN_VALUE.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    fun show(content: @Composable () -> Unit) {
        login()
        runBlocking { ServiceLocator.branding.load(ServiceLocator.repository) }
        // Content is set last, so the first composition already finds a signed-in session and
        // loaded branding.
        rule.setContent(content)
    }

    /** Runs the looper (and its clock: debounces, delays) and the UI until [cond] holds. */
    fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) = waitFor(timeoutMs) {
        // Each poll moves the looper clock on by 100 ms, so debounced searches and delayed loads
        // fire during the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.waitForIdle()
        cond()
    }

    fun seen(text: String, exact: Boolean = false) =
        rule.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each text gets its own full timeout, in the order given.
     */
    fun see(vararg texts: String) = texts.forEach { t -> until { seen(t) } }
    fun node(text: String, exact: Boolean = false): SemanticsNodeInteraction {
        until { seen(text, exact) }
        return rule.onAllNodesWithText(text, substring = !exact).onFirst()
    }
    fun click(text: String, exact: Boolean = false) { node(text, exact).performClick() }
    /**
     * field indexes the nodes with a set-text action in tree order, and performTextReplacement
     * replaces the whole text instead of appending.
     */
    fun type(q: String, field: Int = 0) { rule.onAllNodes(hasSetTextAction())[field].performTextReplacement(q) }
}
