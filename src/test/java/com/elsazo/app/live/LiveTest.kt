package com.elsazo.app.live

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.ui.PlayerView
import com.elsazo.app.AppTest
import com.elsazo.app.ui.player.LivePlayback
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Base of the live screens' tests: signed in, no live playback left over, effects resumed on the main thread as on a device. */
abstract class LiveTest : AppTest() {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @Before fun signIn() { LivePlayback.stop(); login() }
    @After fun stopLive() = LivePlayback.stop()

    /** Waits, moving Compose's clock and the looper's on by [stepMs] as real time passes. */
    fun until(stepMs: Long = 50, timeoutMs: Long = 10_000, cond: () -> Boolean) = waitFor(timeoutMs) {
        rule.mainClock.advanceTimeBy(stepMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        cond()
    }
    fun shown(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun liveUri() = LivePlayback.player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
    fun playerViews(v: View = rule.activity.window.decorView): List<PlayerView> =
        if (v is PlayerView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { playerViews(g.getChildAt(it)) } }.orEmpty()
}
