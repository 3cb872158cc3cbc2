/*
 * Tests for search, kids shelves, favourites, continue watching and spotlight. Each test composes
 * its screens through show and records what they open, either in the opened list or in local
 * variables. Assertions combine the visible texts with StubServer's request log and the app's
 * stores. searches() counts only the requests whose path begins with "search".
 */
package com.elsazo.app.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.elsazo.app.ServiceLocator
import com.elsazo.app.UiTest
import com.elsazo.app.core.ContinueItem
import com.elsazo.app.core.FavItem
import com.elsazo.app.data.api.Item
import com.elsazo.app.data.api.SpotlightItem
import com.elsazo.app.ui.ContinueScreen
import com.elsazo.app.ui.PhoneSearchScreen
import com.elsazo.app.ui.kids.KidsScreen
import com.elsazo.app.ui.tv.TvDetailScreen
import com.elsazo.app.ui.tv.TvFavoritesScreen
import com.elsazo.app.ui.tv.TvKidsScreen
import com.elsazo.app.ui.tv.TvSearchScreen
import com.elsazo.app.ui.tv.TvSpotlightScreen
import com.elsazo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Search, kids, favourites, continue watching and spotlight. */
@Config(qualifiers = "w1280dp-h2000dp")
class BrowseTest : UiTest() {
    /**
     * A new test instance is made for each test method, so this list starts empty every time.
     */
    private val opened = mutableListOf<Item>()
    private fun searches() = StubServer.requests.filter { it.startsWith("search") }

    @Test fun tvSearchGroupsResultsAndOffersRequestsWhenNothingMatches() {
        show { TvSearchScreen({ opened += it }) }
        type("d")
        see("Escribe al menos 2 letras")
        type("ca")
        see("En vivo", "Películas", "Series", "Canal Informativo Nacional", "Camino a Valparaíso", "Reinas del Caribe")
        // Exactly one search after "d" and then "ca" shows that the one-letter query sent no
        // request.
        assertEquals(1, searches().size)
        type("faro")
        // With no catalogue match, requestable titles are offered, and the one clicked carries its
        // tmdbId.
        see("Estos títulos puedes solicitarlos", "El faro del norte")
        click("El faro del norte")
        assertEquals(777002, opened.single().tmdbId)
        type("f")
        see("Escribe al menos 2 letras")
        // The second search was "faro". Typing the single letter "f" brought back the prompt and
        // sent no request.
        assertEquals(2, searches().size)
    }

    /**
     * The type argument "series" must show up in the search query and limit the results.
     */
    @Test fun phoneTypedSearchShowsOnlyThatType() {
        show { PhoneSearchScreen({ opened += it }, {}, "series", "Buscar series", "Nombre de la serie…") }
        type("la")
        see("La casa de las palmeras")
        assertFalse(seen("La herencia de los Ortega"))
        assertTrue(searches().single().contains("type=series"))
        click("La casa de las palmeras")
        assertEquals(301, opened.single().id)
    }

    @Test fun kidsShelvesOnTvAndPhone() {
        // Kept in Compose state so flipping it recomposes the same content from the TV shelf to
        // the phone one.
        var phone by mutableStateOf(false)
        show { if (phone) KidsScreen({ opened += it }) else TvKidsScreen({ opened += it }) }
        see("Infantil", "Pepa y los dinosaurios")
        // Fuego cruzado, a movie seen in other tests here, must not appear on the kids shelf.
        assertFalse(seen("Fuego cruzado"))
        // A kids tile is its picture; the title sits below it.
        rule.onAllNodesWithContentDescription("Isla de los sueños").onFirst().performClick()
        phone = true
        click("Pepa y los dinosaurios")
        // The TV tile click comes first, then the phone one, so the ids arrive in that order.
        assertEquals(listOf(113, 305), opened.map { it.id })
    }

    @Test fun favouritesListedAndOneRemovedFromItsDetail() {
        val fav = ServiceLocator.favorites
        // toggle takes a bare channel id, while movies and series are saved as FavItems with their
        // type.
        fav.toggle(1003)
        fav.toggleItem(FavItem(102, "vod", "Fuego cruzado"))
        fav.toggleItem(FavItem(301, "series", "La casa de las palmeras"))
        var detail by mutableStateOf(false)
        var channel = 0
        show {
            if (detail) TvDetailScreen("movie", 102) { _, _, _, _, _ -> }
            else TvFavoritesScreen({ channel = it }, { opened += it })
        }
        see("Deportes Total", "Fuego cruzado", "La casa de las palmeras")
        click("Deportes Total")
        assertEquals(1003, channel)
        click("Fuego cruzado")
        assertEquals("vod", opened.single().type)
        detail = true
        // The detail screen of a favourite shows "En favoritos", and clicking it removes the
        // entry. The removal is awaited with until.
        click("En favoritos")
        until { !fav.isItemFav("vod", 102) }
        detail = false
        // Back on the list, the movies section is empty while the series favourite remains.
        see("Sin películas favoritas.", "La casa de las palmeras")
        assertFalse(seen("Fuego cruzado"))
    }

    @Test fun continueWatchingNewestFirstAndOpensTheEntry() {
        val store = ServiceLocator.continueStore
        store.save(ContinueItem("movie", 101, "mp4", title = "El último verano", position = 60_000, duration = 120_000))
        // Keeps the two saves apart in time, so the episode is the newer entry.
        Thread.sleep(5)
        store.save(ContinueItem("episode", 301102, "mp4", 301, "La casa de las palmeras", position = 10_000, duration = 50_000))
        val picked = mutableListOf<ContinueItem>()
        show { ContinueScreen({ picked += it }, {}) }
        see("El último verano")
        // A smaller top means higher on screen, so the newer entry must be drawn above the older
        // one.
        val top = { t: String -> rule.onAllNodesWithText(t).fetchSemanticsNodes().single().boundsInRoot.top }
        assertTrue(top("La casa de las palmeras") < top("El último verano"))
        click("La casa de las palmeras")
        // The picked entry carries both the episode's own id and its series id.
        assertEquals(listOf(301102 to 301), picked.map { it.id to it.seriesId })
    }

    @Test fun spotlightShowsFirstCardOpensItsFirstItemAndGoesBack() {
        val picked = mutableListOf<SpotlightItem>()
        var back = 0
        show { TvSpotlightScreen("mundial", { picked += it }, { back++ }) }
        see("Copa 2026: la inauguración", "Deportes Total", "Deportes USA")
        click("Ver ahora")
        assertEquals(1003, picked.single().id)
        assertEquals("live", picked.single().type)
        // The back press is sent on the UI thread once Compose is idle, and the screen's back
        // callback counts it.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, back)
    }
}
