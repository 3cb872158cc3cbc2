/*
 * Tests for catalog rows, the A–Z list and its paging, TV groups and grid, and movie and series
 * detail on phone and TV. Screens report through lambdas into the row state, the opened list or
 * the played log, which holds the five arguments of each play call. Paging and letter filters are
 * checked against StubServer's request log.
 */
package com.elsazo.app.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elsazo.app.ServiceLocator
import com.elsazo.app.UiTest
import com.elsazo.app.core.ContinueItem
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.api.Item
import com.elsazo.app.data.api.Row
import com.elsazo.app.ui.catalog.CatalogScreen
import com.elsazo.app.ui.catalog.ListScreen
import com.elsazo.app.ui.catalog.ListViewModel
import com.elsazo.app.ui.detail.DetailScreen
import com.elsazo.app.ui.tv.TvCatalogScreen
import com.elsazo.app.ui.tv.TvDetailScreen
import com.elsazo.app.ui.tv.TvGridScreen
import com.elsazo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Catalog (rows, A–Z list, groups, grid) and detail, phone and TV. */
@Config(qualifiers = "w1280dp-h2000dp")
class CatalogTest : UiTest() {
    private var row by mutableStateOf<Row?>(null)
    private val opened = mutableListOf<Item>()
    private val played = mutableListOf<List<Any?>>()
    /**
     * Records the five arguments of each play call as one list, and returns Unit to match the
     * function type the detail screens expect.
     */
    private val play = { t: String, id: Int, ext: String?, series: Int?, start: Boolean -> played += listOf(t, id, ext, series, start); Unit }

    /**
     * True once any movies request asked for page n.
     */
    private fun pages(n: Int) = StubServer.requests.any { it.startsWith("movies") && "page=$n" in it }

    @Test fun phoneCatalogRowsThenAlphabeticalList() {
        show {
            val r = row
            if (r == null) CatalogScreen(ContentKind.MOVIES, { opened += it }, { row = it })
            else ListScreen(ContentKind.MOVIES, null, null) { opened += it }
        }
        see("Acción", "Drama")
        click("Ver todo")
        until { row != null }
        assertEquals("Acción", row!!.group)
        // A–Z, 10 a page: the first page asks for the next one as the grid reaches its end.
        see("1985: el año del cometa")
        // Reaching the end of the first page of ten must trigger a request for page 2.
        until { pages(2) }
        // An exact match, so the letter button is clicked rather than the first title containing
        // an F.
        click("F", exact = true)
        see("Fuego cruzado")
        // The list reloads for the letter, so a title that does not start with F must disappear.
        until { !seen("Bajo el mismo cielo") }
        assertTrue(StubServer.requests.any { "letter=F" in it })
        click("Fuego cruzado")
        assertEquals(102, opened.single().id)
    }

    @Test fun theNextPageIsAskedForOnceWhileItLoads() {
        // Empty content: only the sign-in and branding are needed before the view model is used
        // directly.
        show {}
        val vm = ListViewModel(ContentKind.MOVIES, null, null)
        until { vm.items.size == 10 }
        // Two calls in a row while the first is still loading must lead to a single page-2
        // request.
        vm.loadMore(); vm.loadMore()
        until { vm.page == 2 }
        // Leaves time for a second request to reach the server before the count is taken.
        Thread.sleep(300)
        until { !vm.loading }
        assertEquals(1, StubServer.requests.count { it.startsWith("movies") && "page=2" in it })
        // Twenty distinct ids and twenty items in all means page 2 was appended once, with no
        // duplicates.
        assertEquals(20, vm.items.distinctBy { it.id }.size)
        assertEquals(20, vm.items.size)
    }

    @Test fun tvCatalogGroupsThenPagedGrid() {
        show {
            val r = row
            if (r == null) TvCatalogScreen(ContentKind.MOVIES, { opened += it }, { row = it }, {})
            else TvGridScreen(ContentKind.MOVIES, null, null) { opened += it }
        }
        // "Todos" lists everything at once; a group shows its titles and ends in "Ver todo".
        see("Todos", "Bajo el mismo cielo", "Camino a Valparaíso")
        assertTrue(StubServer.requests.any { "all=1" in it })
        click("Acción")
        see("Fuego cruzado")
        until { !seen("Bajo el mismo cielo") }
        click("Ver todo")
        until { row != null }
        assertEquals("Acción", row!!.group)
        see("1985: el año del cometa")
        until { pages(2) }
    }

    @Test fun tvMovieDetailPlaysResumesFavouritesAndCyclesPrefs() {
        // A saved position of 60 s out of 6,000 s is what makes "Continuar viendo" appear.
        ServiceLocator.continueStore.save(ContinueItem("movie", 102, "mkv", position = 60_000, duration = 6_000_000))
        show { TvDetailScreen("movie", 102, play) }
        click("Continuar viendo")
        click("Desde el comienzo")
        // The last argument is false for resuming and true for starting over, and the series id is
        // null for a movie.
        assertEquals(listOf(listOf("movie", 102, "mkv", null, false), listOf("movie", 102, "mkv", null, true)), played)

        click("Favorito")
        see("En favoritos")
        assertTrue(ServiceLocator.favorites.isItemFav("vod", 102))
        click("En favoritos")
        until { !ServiceLocator.favorites.isItemFav("vod", 102) }

        // One click moves audio from automatic to Spanish, and the stored value becomes "spa".
        click("Automático")
        see("Español")
        assertEquals("spa", ServiceLocator.playback.audioLang)
        // Subtitles go from off to Spanish, and the write is awaited with until.
        click("Desactivados")
        until { ServiceLocator.playback.subLang == "spa" }
    }

    @Test fun tvSeriesDetailSeasonsAndEpisodes() {
        show { TvDetailScreen("series", 301, play) }
        see("2 temporadas", "Bienvenidos")
        click("Temporada 2")
        // The episode in season 2 must be played, not one from season 1.
        click("Regreso")
        // An episode plays by its own id, with its ext and the series id.
        assertEquals(listOf("episode", 301201, "mp4", 301, false), played.single())
    }

    @Test fun phoneSeriesDetailSeasonsEpisodesAndFavourite() {
        show { DetailScreen("series", 301, play) }
        see("Bienvenidos")
        click("T2")
        click("Regreso")
        assertEquals(listOf("episode", 301201, "mp4", 301, false), played.single())
        click("Favorito")
        see("En favoritos")
        assertTrue(ServiceLocator.favorites.isItemFav("series", 301))
    }

    @Test fun unavailableTitleIsRequestedOnPhoneAndTv() {
        var tv by mutableStateOf(false)
        // The same content switches from the phone detail of 777001 to the TV detail of 777002.
        show { if (tv) TvDetailScreen("tmdb_movie", 777002, play) else DetailScreen("tmdb_movie", 777001, play) }
        click("SOLICITAR")
        see("¡Solicitud enviada!")
        tv = true
        see("El faro del norte")
        click("SOLICITAR")
        see("Solicitado")
        // The recorded tmdb_id is read as a Number and converted to Long, so the check holds
        // whatever numeric type the body was parsed into.
        assertEquals(listOf(777001L, 777002L), StubServer.recorded("request").map { (it["tmdb_id"] as Number).toLong() })
    }
}
