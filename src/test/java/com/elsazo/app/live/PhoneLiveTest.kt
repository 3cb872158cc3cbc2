/*
 * Tests the phone live UI on a 600 by 1000 dp screen: PhoneLiveScreen's categories, channels,
 * guide, favourites and fullscreen; the events list refreshing in the background; and the mini
 * player shown after leaving live playback. It builds on LiveTest's signed-in setup and its until,
 * which steps Compose's clock and the main looper, and it reads the global LivePlayback player to
 * learn which stream is playing. Streams are matched on "media/live/<id>." so the extension after
 * the dot is left open.
 */
package com.elsazo.app.live

import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.ui.ContentVersion
import com.elsazo.app.ui.MiniLivePlayer
import com.elsazo.app.data.api.Channel
import com.elsazo.app.ui.live.ChannelsScreen
import com.elsazo.app.ui.live.ChannelsViewModel
import com.elsazo.app.ui.live.PhoneLiveScreen
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.stub.StubServer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Sets the screen size at which every test here is laid out.
 */
@Config(qualifiers = "w600dp-h1000dp")
class PhoneLiveTest : LiveTest() {
    @Test fun phoneLiveCategoriesChannelsEpgFavouriteResizeAndFullscreen() {
        rule.setContent { PhoneLiveScreen(null) {} }
        // No favourites yet: ★ Favoritos is listed first, but the first real category opens and its first channel plays.
        until { liveUri().startsWith(System.getProperty("raid.base_url") + "media/live/1001.") }
        // Compares vertical positions in the root to check which row is listed first.
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("★ Favoritos") < top("Noticias"))
        rule.onNodeWithText("Noticias · 2 canales").assertExists()
        // The guide is fetched straight from the repository so the expected title isn't
        // hard-coded.
        val epg = (runBlocking { ServiceLocator.repository.epg(1001) } as Outcome.Ok).data
        until { shown(epg[0].title!!) }
        assertTrue(shown("VOD"))  // programmes already over are tagged

        // Toggling a favourite writes through to ServiceLocator.favorites at once; the header
        // counts that follow (1, then 0) show the list following it.
        rule.onNodeWithText("Favorito").performClick()
        assertTrue(ServiceLocator.favorites.isFav(1001))
        rule.onNodeWithText("★ Favoritos").performClick()
        rule.onNodeWithText("★ Favoritos · 1 canales").assertExists()
        rule.onNodeWithText("En favoritos").performClick()
        assertFalse(ServiceLocator.favorites.isFav(1001))
        rule.onNodeWithText("★ Favoritos · 0 canales").assertExists()

        rule.onNodeWithText("Deportes").performClick()
        rule.onNodeWithText("Deportes Total").performClick()
        until { liveUri().contains("media/live/1003.") }
        assertEquals(1003, LivePlayback.channel?.id)

        // The player's fullscreen button covers the app in landscape; there the picture mode is chosen and kept.
        rule.runOnUiThread { playerViews().single().findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)!!.performClick() }
        // This button is only reached in fullscreen, which the assertion after it confirms through
        // the landscape orientation.
        rule.onNodeWithContentDescription("Ajustar imagen").performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        rule.onNodeWithText("Llenar").performClick()
        // "Llenar" stores resize mode 1 in ServiceLocator.playback, where it is kept.
        assertEquals(1, ServiceLocator.playback.resizeMode)
        // Back leaves fullscreen: the orientation returns to unspecified and the picture picker is
        // gone.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        assertFalse(shown("Llenar"))
    }

    @Test fun phoneEventsListByCategoryRefreshesQuietlyAndOpensAnEvent() {
        var opened: Channel? = null
        rule.setContent { ChannelsScreen(isEvents = true, onPlay = { opened = it }) }
        until { shown("Boxeo") }
        // A new catalog version reloads the list behind it: the loading screen is never set again.
        val vm = ViewModelProvider(rule.activity)["events", ChannelsViewModel::class.java]
        var loading: Any? = null
        // Records the state object read by vm.loading so apply notifications can be matched
        // against it.
        Snapshot.observe(readObserver = { loading = it }) { vm.loading }
        var loadingSet = false
        val watch = Snapshot.registerApplyObserver { changed, _ -> if (loading in changed) loadingSet = true }
        // Events requests so far, so a later reload shows up as a higher count.
        val loads = StubServer.requests.count { it == "events" }
        StubServer.bumpCatalogVersion()
        // Forcing the refresh makes the app notice the bumped catalog version at once.
        ContentVersion.forceRefresh(GlobalScope)
        until { StubServer.requests.count { it == "events" } > loads && shown("Boxeo") }
        // Pending changes are flushed to the observer before it is disposed, so a late write to
        // loading still counts.
        Snapshot.sendApplyNotifications(); watch.dispose()
        assertFalse(loadingSet)
        rule.onNodeWithText("Boxeo").performClick()
        rule.onNodeWithText("Velada de campeones", substring = true).performClick()
        // Opening the event hands channel 2003 to onPlay.
        assertEquals(2003, opened?.id)
    }

    @Test fun leavingWhilePlayingShowsMiniPlayerThatExpandsAndCloses() {
        var inLive by mutableStateOf(true)
        var expandedTo: String? = null
        rule.setContent {
            // PhoneLiveScreen's trailing lambda runs on leaving, which hides it here.
            if (inLive) PhoneLiveScreen("live_usa") { inLive = false }
            // As Nav.kt overlays it in phone mode.
            if (LivePlayback.active && LivePlayback.minimized)
                MiniLivePlayer(onExpand = { expandedTo = LivePlayback.section; inLive = true }, onClose = { LivePlayback.stop() })
        }
        // Channel 1101 is what live_usa starts playing.
        until { liveUri().contains("media/live/1101.") }
        // Leaving while playing is what minimizes playback.
        rule.runOnIdle { inLive = false }
        until { shown("Noticias USA") && LivePlayback.minimized }
        rule.onNodeWithContentDescription("Expandir").performClick()
        // Expanding reads the section LivePlayback was started for, so the route can reopen it.
        assertEquals("live_usa", expandedTo)
        until { !LivePlayback.minimized && shown("USA en español") }
        assertTrue(liveUri().contains("media/live/1101."))  // the same stream goes on

        rule.runOnIdle { inLive = false }
        until { LivePlayback.minimized }
        // Closing stops playback outright: nothing active, no player left, and the mini player is
        // removed.
        rule.onNodeWithContentDescription("Cerrar").performClick()
        assertFalse(LivePlayback.active)
        assertNull(LivePlayback.player)
        rule.onNodeWithContentDescription("Cerrar").assertDoesNotExist()
    }
}
