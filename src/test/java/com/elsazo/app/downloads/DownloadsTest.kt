/*
 * Tests downloads through ServiceLocator.downloads and its persisted downloadStore, from the
 * detail screen's button, the downloads list and the app start. Compose runs under
 * createAndroidComposeRule, and until moves both Compose's clock and Robolectric's main looper 100
 * ms per poll, so that timed or posted UI work settles. Files land in filesDir/downloads, named
 * type-id.ext, and each stored item keeps its path, size and expiry, which the tests read back
 * after driving the UI or the manager directly.
 */
package com.elsazo.app.downloads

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
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.elsazo.app.AppTest
import com.elsazo.app.RaidApp
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.DownloadItem
import com.elsazo.app.ui.DownloadButton
import com.elsazo.app.ui.DownloadsScreen
import com.elsazo.app.ui.player.PlayerScreen
import com.elsazo.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadsTest : AppTest() {
    /**
     * With order = 1 this rule is nested inside any rule of lower order, so it starts after them.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun until(cond: () -> Boolean) = waitFor {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }
    /**
     * Substring match over every node, giving false rather than throwing when nothing matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun file(name: String) = File(app.filesDir, "downloads/$name")
    private val store get() = ServiceLocator.downloadStore
    private val dm get() = ServiceLocator.downloads

    @Test fun downloadFromTheDetailButtonFailsRetriesAndCancels() {
        rule.setContent { DownloadButton("movie", 101, "mp4", null, "El último verano", null) }
        // Signed out, the stand-in refuses the play URL: the download fails and offers a retry.
        rule.onNodeWithText("Descargar").performClick()
        until { shown("Reintentar") }
        // Signing in before the retry lets the second attempt get its play URL.
        login()
        rule.onNodeWithText("Reintentar").performClick()
        until { shown("Descargado") }
        val d = store.get("movie", 101)!!
        assertEquals(file("movie-101.mp4").path, d.path)
        // The stored size equals the file's length on disk, so the whole body was written and
        // recorded.
        assertEquals(listOf(480_044L, 480_044L), listOf(d.sizeBytes, File(d.path).length()))
        assertTrue(d.expiresAt > System.currentTimeMillis())
        // A cancel while the URL is looked up leaves nothing, not even an error.
        dm.start("movie", 103, "mp4", null, "La herencia de los Ortega", null)
        dm.cancel("movie", 103)
        // Half a second lets any lookup still in flight end, so the nulls show that a late result
        // didn't undo the cancel.
        Thread.sleep(500)
        assertNull(dm.progress("movie", 103))
        assertNull(store.get("movie", 103))
        assertFalse(file("movie-103.mp4").exists())
    }

    @Test fun downloadsScreenListsDeletesAndPlaysOffline() {
        login()
        dm.start("movie", 101, "mp4", null, "El último verano", null)
        waitFor { store.get("movie", 101) != null }
        // Started after the movie, the episode is the newest item and comes first in the list.
        dm.start("episode", 301101, "mp4", 301, "Bienvenidos", null)
        waitFor { store.get("episode", 301101) != null }
        // Snapshot state, so setting it from onPlay recomposes the content into PlayerScreen with
        // the item's local path.
        var playing by mutableStateOf<DownloadItem?>(null)
        rule.setContent {
            val d = playing
            if (d == null) DownloadsScreen(onPlay = { playing = it }, onBack = {})
            else PlayerScreen(d.type, d.id, d.ext, d.seriesId, d.path, false, null, {}, {}, { _, _ -> })
        }
        // 480_044 bytes over 1024 is about 468.8, and the row shows 468 KB.
        rule.onNodeWithText("Película · 468 KB · Vence en 30 días").assertExists()
        rule.onNodeWithText("Episodio · 468 KB · Vence en 30 días").assertExists()
        // Newest first: the episode's row.
        rule.onAllNodesWithText("Eliminar")[0].performClick()
        until { !shown("Bienvenidos") }
        assertNull(store.get("episode", 301101))
        assertFalse(file("episode-301101.mp4").exists())

        // Requests are counted before playing; an unchanged count afterwards means offline play
        // fetched nothing from the server.
        val before = StubServer.requests.size
        rule.onNodeWithText("El último verano").performClick()
        // Waits until the ExoPlayer behind the first PlayerView found in the window reports
        // STATE_READY.
        until { (findPlayer(rule.activity.window.decorView)?.player as? ExoPlayer)?.playbackState == Player.STATE_READY }
        assertEquals(before, StubServer.requests.size)
    }

    @Test fun expiredDownloadsArePurgedAtStart() {
        // apply also creates the downloads folder, which the second file then relies on.
        val old = file("movie-104.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        val kept = file("movie-105.mp4").apply { writeText("y") }
        val now = System.currentTimeMillis()
        // One entry expired a second ago; the other expires a day (86_400_000 ms) ahead.
        store.save(DownloadItem("movie", 104, path = old.path, expiresAt = now - 1_000))
        store.save(DownloadItem("movie", 105, path = kept.path, expiresAt = now + 86_400_000))
        (app as RaidApp).onCreate()
        // Checked right after onCreate with no wait, so the purge finishes inside onCreate.
        assertEquals(listOf(105), ServiceLocator.downloadStore.all().map { it.id })
        assertFalse(old.exists())
        assertTrue(kept.exists())
    }

    /**
     * Depth-first walk returning the first PlayerView, or null when the tree has none.
     */
    private fun findPlayer(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPlayer(g.getChildAt(it)) } }
}
