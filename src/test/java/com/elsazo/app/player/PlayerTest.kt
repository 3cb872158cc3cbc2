/*
 * Hosts PlayerScreen alone in a ComponentActivity and checks what it does with the ExoPlayer it
 * builds. The test reaches that player by walking the view tree to the PlayerView. Tests drive the
 * player directly with pause, seek and play, step the Compose clock and the main looper in 100 ms
 * slices, and then read back which requests reached StubServer and what ServiceLocator stored.
 * They cover saved and resumed positions, the next-episode prompt, switching live channels, the
 * freeze watchdog, preferred track languages, and failures from the network versus a local file.
 */
package com.elsazo.app.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.elsazo.app.AppTest
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.player.PlayerScreen
import com.elsazo.app.ui.player.buildExoPlayer
import com.elsazo.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {
    /**
     * order = 1 places this rule inside any rules with a lower order.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a depth-first search that returns the first PlayerView found, or null if there is
     * none.
     */
    private fun find(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** The ExoPlayer the screen built, through its PlayerView. */
    private fun exo(): ExoPlayer? = find(rule.activity.window.decorView)?.player as? ExoPlayer

    /** Waits, moving the app's clocks (Compose's and the looper's) on as real time passes. */
    private fun until(cond: () -> Boolean) = waitFor {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Counts the server requests that start with prefix, so a test can tell a first load from a
     * retry.
     */
    private fun asked(prefix: String) = StubServer.requests.count { it.startsWith(prefix) }

    /**
     * The sixth argument is always false and the ninth is a no-op; only the listed parameters vary
     * between tests.
     */
    private fun play(type: String, id: Int, ext: String?, series: Int? = null, local: String? = null, sp: String? = null,
                     onLive: (Int) -> Unit = {}, onNext: (Int, String?) -> Unit = { _, _ -> }) =
        rule.setContent { PlayerScreen(type, id, ext, series, local, false, sp, onLive, {}, onNext) }

    @Test fun moviePlaysSavesItsPositionAndResumes() {
        login()
        // open and fromStart are Compose state, so flipping open removes or re-adds the screen,
        // and with it the player.
        var open by mutableStateOf(true)
        var fromStart by mutableStateOf(false)
        rule.setContent { if (open) PlayerScreen("movie", 101, "mp4", null, null, fromStart, null, {}, {}, { _, _ -> }) }
        // The player is paused and seeked before the screen closes, so leaving the screen records
        // exactly ms as the position.
        fun leaveAt(ms: Long) {
            until { (exo()?.playbackState ?: 0) >= Player.STATE_READY }
            exo()!!.pause()
            exo()!!.seekTo(ms)
            open = false
            rule.waitForIdle()
        }
        // Where a reopened player starts: the stand-in has forgotten the session, so it cannot play on.
        fun reopen(start: Boolean): Long {
            fromStart = start; open = true
            until { exo() != null }
            return exo()!!.currentPosition.also { open = false; rule.waitForIdle() }
        }

        // Playback is only driven once the movie file has been requested exactly once.
        until { asked("media/movie/101.mp4?t=") == 1 }
        // Near the end it leaves Continue watching.
        leaveAt(29_000)
        assertNull(ServiceLocator.continueStore.get("movie", 101))
        open = true
        leaveAt(15_000)
        val saved = ServiceLocator.continueStore.get("movie", 101)!!
        // Leaving at 15_000 stores position 15_000 and duration 30_000.
        assertEquals(listOf(15_000L, 30_000L), listOf(saved.position, saved.duration))
        StubServer.reset()
        // After StubServer.reset, the reopened player starts at the saved 15_000. With the
        // from-start argument true, it starts at 0 despite the saved entry.
        assertEquals(15_000L, reopen(false))
        assertEquals(0L, reopen(true))
    }

    @Test fun episodeEndOffersTheNextOneAcrossSeasons() {
        login()
        var next: Pair<Int, String?>? = null
        play("episode", 301103, "mp4", series = 301, onNext = { id, ext -> next = id to ext })
        until { exo()?.playbackState == Player.STATE_READY }
        // One request means reaching READY did not make a second fetch of the episode.
        assertEquals(1, asked("media/episode/301103.mp4"))
        assertTrue(!shown("Regreso"))
        exo()!!.pause()
        // At 25_000 ms the "Regreso" prompt appears, offering the next episode before the end.
        exo()!!.seekTo(25_000)
        until { shown("Regreso") }
        rule.onNodeWithText("Ver ahora").performClick()
        // Episode 301103 leads to 301201, and onNext also passes the extension, "mp4".
        assertEquals(301201 to "mp4", next)
        // At its end it opens by itself.
        next = null
        // Playing on to the end calls onNext again with no tap, so the callback is reached on both
        // paths.
        exo()!!.play()
        until { next != null }
        assertEquals(301201 to "mp4", next)
    }

    @Test fun liveChannelSwitchesToAnotherOfItsSpotlight() {
        login()
        var picked = 0
        // sp selects the spotlight whose channels the "Canales" list offers; picking a channel
        // sends its id, 2001, through onLive.
        play("live", 1003, null, sp = "mundial", onLive = { picked = it })
        until { asked("media/live/1003.") > 0 }
        rule.onNodeWithText("Opciones").performClick()
        until { shown("Canales") }
        rule.onNodeWithText("Canales").performClick()
        rule.onNodeWithText("Liga: Águilas vs Tigres", substring = true).performClick()
        assertEquals(2001, picked)
    }

    @Test fun aReleasedLivePlayerLeavesNoFreezeWatchdogBehind() {
        val looper = shadowOf(Looper.getMainLooper())
        // The player is built and released at once, without any screen.
        buildExoPlayer(app, StubServer.start() + "media/live/1001.ts", null, isLive = true).release()
        looper.idleFor(Duration.ofSeconds(10))
        // Once 10 seconds of tasks have run, Duration.ZERO means the looper has nothing left
        // scheduled, so releasing also cancels the watchdog.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test fun tracksAreListedAndThePreferredLanguageApplied() {
        login()
        ServiceLocator.playback.audioLang = "spa"
        ServiceLocator.playback.subLang = "spa"
        play("movie", 102, "mkv")
        // Reads the language of the first format in each selected group of the given track type.
        fun selected(type: Int) = exo()?.currentTracks?.groups.orEmpty().filter { it.type == type && it.isSelected }
            .map { it.getTrackFormat(0).language }
        // The stream's first audio is English; "lat" is one of Spanish's variants.
        until { selected(C.TRACK_TYPE_AUDIO) == listOf("la") }
        assertEquals(listOf("es"), selected(C.TRACK_TYPE_TEXT))
        rule.onNodeWithText("Opciones").performClick()
        rule.onNodeWithText("Inglés").assertExists()
        rule.onNodeWithText("Español").assertExists()
        // Choosing "Inglés" under "Subtítulos" switches the selected text track to "en".
        rule.onNodeWithText("Subtítulos").performClick()
        rule.onNodeWithText("Inglés").performClick()
        until { selected(C.TRACK_TYPE_TEXT) == listOf("en") }
    }

    @Test fun streamErrorShowsItsReasonOffersRetryAndIsReportedOnce() {
        login()
        play("movie", 120, "mp4")
        // An HTTP 404 is a server failure, so the screen does not offer the software decoder.
        until { shown("El servidor rechazó el canal (HTTP 404).") }
        assertTrue(!shown("Usar decodificador software"))
        // The report must arrive before the retry so that its count can be checked afterwards.
        until { StubServer.recorded("stream-error").isNotEmpty() }
        val before = asked("media/movie/120.mp4")
        rule.onNodeWithText("Reintentar").performClick()
        until { asked("media/movie/120.mp4") > before && shown("Reintentar") }
        // This pause gives a second report time to arrive, so single() would fail if the retry had
        // reported again.
        Thread.sleep(300)
        val r = StubServer.recorded("stream-error").single()
        assertEquals(listOf("movie", 120, "ERROR_CODE_IO_BAD_HTTP_STATUS"),
            listOf(r["type"], (r["id"] as Number).toInt(), r["error_code"]))
    }

    @Test fun unreadableLocalCopyOffersTheSoftwareDecoderOnceAndIsNotReported() {
        // Fills the file with 4096 bytes that match no media format, so the local copy cannot be
        // read.
        val f = File(app.filesDir, "downloads/movie-999.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { 7 }) }
        play("movie", 999, "mp4", local = f.path)
        // The first failure offers the software decoder. Once it has been used, the second failure
        // shows the format message and the offer is gone.
        until { shown("Usar decodificador software") }
        rule.onNodeWithText("Usar decodificador software").performClick()
        until { shown("El formato del canal no es compatible.") }
        assertTrue(!shown("Usar decodificador software"))
        // No request means the local path never touched the server, not even to report the error;
        // the test also skips login.
        assertTrue(StubServer.requests.isEmpty())
    }
}
