/*
 * Tests the TV live screens at 960 by 540 dp, driven by clicks and D-pad keys: a section's guide,
 * the events list's periodic reload, an event's connecting and not-started states, and the
 * multiview grid. It polls with LiveTest's until, which moves Compose's clock and the main looper
 * together, and checks StubServer's request log to see which lists and streams were fetched.
 */
package com.elsazo.app.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onAllNodesWithText
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Channel
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.app.ui.tv.MultiViewScreen
import com.elsazo.app.ui.tv.TvChannelsScreen
import com.elsazo.app.ui.tv.TvEventScreen
import com.elsazo.app.ui.tv.TvLiveGuideScreen
import com.elsazo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w960dp-h540dp")
class TvLiveTest : LiveTest() {
    @Test fun guideOfASectionPlaysAChannel() {
        rule.setContent { TvLiveGuideScreen("tv_live") {} }
        until { shown("Deportes") }
        // A category from another section must not appear in this section's guide.
        assertFalse(shown("USA en español"))  // only the section's categories
        rule.onNodeWithText("Deportes").performClick()
        rule.onNodeWithText("Deportes Total").performClick()
        until { liveUri().contains("media/live/1003.") }
        assertEquals(1003, LivePlayback.channel?.id)
        // LivePlayback keeps the section a channel was started from.
        assertEquals("tv_live", LivePlayback.section)
        val epg = (runBlocking { ServiceLocator.repository.epg(1003) } as Outcome.Ok).data
        until { shown(epg[0].title!!) }
        // OK on the playing channel goes fullscreen; back returns to the guide, then to the categories.
        rule.onAllNodesWithText("Deportes Total")[0].performClick()
        // Another channel's name disappearing shows the guide is hidden behind fullscreen.
        until { !shown("Fútbol Club TV") }
        // Two backs: fullscreen to the guide, then the guide to its category list.
        repeat(2) { rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        until { shown("Noticias") }
    }

    @Test fun eventsListRefreshesEveryMinuteAndOpensAnEvent() {
        var opened: Channel? = null
        rule.setContent { TvChannelsScreen(isEvents = true) { opened = it } }
        until { shown("Liga: Águilas vs Tigres", substring = true) }
        val loads = StubServer.requests.count { it == "events" }
        // Each poll moves the clocks a full second, so the minute's reload is reached within the
        // wait's timeout.
        until(1_000) { StubServer.requests.count { it == "events" } > loads }
        rule.onNodeWithText("Liga: Águilas vs Tigres", substring = true).performClick()
        assertEquals(2001, opened?.id)
    }

    @Test fun eventPlaysWhenTheStandInAnswersAUrl() {
        rule.setContent { TvEventScreen(2001, "Liga: Águilas vs Tigres") {} }
        // The connecting overlay shows at once, before any clock has moved.
        assertTrue(shown("CONECTANDO CON EL EVENTO"))
        // The stand-in's stream loads, so the connecting overlay gives way to the player.
        until { StubServer.requests.any { it.startsWith("media/live/2001.") } && !shown("CONECTANDO CON EL EVENTO") }
    }

    @Test fun eventWithoutSignalShowsNotStartedAfterRepeatedErrors() {
        // The stand-in answers the URL of an event that has not started, but its stream has no signal yet.
        rule.setContent { TvEventScreen(2002, "Copa: Rayados vs Pumas") {} }
        // Three errors in a row within the 15 s watchdog: the clocks move on about as fast as real time.
        until(20, 30_000) { shown("EL EVENTO AÚN NO COMIENZA") }
        // At least one stream request for each failed attempt.
        assertTrue(StubServer.requests.count { it.startsWith("media/live/2002.") } >= 3)
        rule.onNodeWithText("Reintentar").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun multiviewPicksAChannelForACellClearsItAndFocusMovesTheSound() {
        rule.setContent { MultiViewScreen {} }
        // One "Elegir canal" per empty cell, as many as branding.multiviewMax allows.
        until { rule.onAllNodesWithText("Elegir canal").fetchSemanticsNodes().size == ServiceLocator.branding.multiviewMax }
        // Enter on the focused first cell opens the channel picker.
        rule.onRoot().performKeyInput { pressKey(Key.Enter) }
        until { shown("Noticias") }
        rule.onNodeWithText("Noticias").performClick()
        rule.onNodeWithText("Noticias 24").performClick()
        until { playerViews().size == 1 && !shown("Cargando…") }
        val cell0 = playerViews().single().player!!
        assertTrue(cell0.currentMediaItem!!.localConfiguration!!.uri.toString().contains("media/live/1001."))
        // The focused cell plays at full volume.
        assertEquals(1f, cell0.volume)
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        // Focus moving right takes the sound with it, leaving cell0 muted.
        until { cell0.volume == 0f }

        // Back on the first cell, Enter opens its menu instead of the picker.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionLeft); pressKey(Key.Enter) }
        until { shown("Quitar canal") }
        rule.onNodeWithText("Quitar canal").performClick()
        until { playerViews().isEmpty() }
        // The kept player reference shows the cleared cell's player was emptied of media items.
        assertEquals(0, cell0.mediaItemCount)
    }
}
