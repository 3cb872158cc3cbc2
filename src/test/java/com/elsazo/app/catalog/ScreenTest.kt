package com.elsazo.app.catalog

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.elsazo.app.AppTest
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hosts one screen in a ComponentActivity, signed in against the stand-in. */
@Config(qualifiers = "w1280dp-h2000dp")
abstract class ScreenTest : AppTest() {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    fun show(content: @Composable () -> Unit) { login(); rule.setContent(content) }

    /** Runs the looper (its clock too: debounces, delays) and the UI until [cond] holds. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    fun seen(text: String, exact: Boolean = false) =
        rule.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()
    fun see(vararg texts: String) = texts.forEach { t -> until { seen(t) } }
    fun click(text: String, exact: Boolean = false) {
        until { seen(text, exact) }
        rule.onAllNodesWithText(text, substring = !exact).onFirst().performClick()
    }
    fun type(q: String) { rule.onNode(hasSetTextAction()).performTextReplacement(q) }
}
