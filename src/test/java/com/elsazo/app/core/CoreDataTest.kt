/*
 * Exercises the data layer against StubServer through the shared ServiceLocator singletons: crash
 * reports sent at the next start, login and logout held in tokenStore, session checks that refresh
 * or expire a token, the repository's parsed replies, and Gson defaults for keys a reply leaves
 * out. Calls that need a session come after login(), and tokenStore fields are overwritten
 * directly to make a session look stale or dead. The ok helper unwraps Outcome.Ok so each data
 * call either yields its value or fails at that call.
 */
package com.elsazo.app.core

import com.elsazo.app.AppTest
import com.elsazo.app.RaidApp
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.CategoriesResponse
import com.elsazo.app.data.api.TitleResponse
import com.google.gson.Gson
import com.elsazo.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreDataTest : AppTest() {
    /**
     * A non-Ok outcome becomes null through as?, and the elvis throws with the outcome's text; an
     * Ok holding null fails here too, since the elvis can't tell the two apart.
     */
    private fun <T> ok(o: Outcome<T>): T = (o as? Outcome.Ok)?.data ?: throw AssertionError("not Ok: $o")

    @Test fun appStartsAndSendsPendingCrashReport() {
        // The installed handler writes the crash; the next start sends it to the stand-in.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // No wait before this check, so the handler must have written the file by the time it
        // returns.
        val pending = File(app.filesDir, "crash_pending.json")
        assertTrue(pending.exists())
        (app as RaidApp).onCreate()
        waitFor { StubServer.recorded("crash-report").isNotEmpty() }
        assertEquals("boom", StubServer.recorded("crash-report")[0]["message"])
        // The file goes only after the send, so its removal is polled as well.
        waitFor { !pending.exists() }
        assertFalse(ServiceLocator.tokenStore.isLoggedIn())
    }

    @Test fun loginStoresSessionAndLogoutClearsIt() {
        // A wrong password gives Err with the server's message and leaves no session behind.
        val bad = login(pass = "nope") as Outcome.Err
        assertEquals("Usuario o contraseña incorrectos", bad.message)
        assertFalse(ServiceLocator.tokenStore.isLoggedIn())

        assertEquals(USER, ok(login()).username)
        val t = ServiceLocator.tokenStore
        assertTrue(t.isLoggedIn())
        assertEquals(USER, t.username)
        // expDate is compared with the clock divided by 1000, so it is checked on a seconds scale.
        assertTrue(t.expDate > System.currentTimeMillis() / 1000)

        ServiceLocator.repository.logout()
        assertFalse(t.isLoggedIn())
    }

    @Test fun deadTokenExpiresSessionButBadLoginDoesNot() = runBlocking {
        login(pass = "nope")
        // A refused login must not mark the session expired; that flag is kept for a token the
        // server later rejects.
        assertFalse(SessionState.expired)
        login()
        // expDate 1 makes the session look long expired; sessionCheck still answers Ok(true), and
        // the next assertion shows it stored a fresh expDate.
        ServiceLocator.tokenStore.expDate = 1L
        assertEquals(Outcome.Ok(true), ServiceLocator.repository.sessionCheck())
        assertTrue(ServiceLocator.tokenStore.expDate > 1L)
        assertFalse(SessionState.expired)

        // A token the server rejects makes sessionCheck fail with "401" and the next data call
        // fail too; by then SessionState.expired is set.
        ServiceLocator.tokenStore.token = "dead"
        assertEquals(Outcome.Err("401"), ServiceLocator.repository.sessionCheck())
        assertTrue(ServiceLocator.repository.sections() is Outcome.Err)
        assertTrue(SessionState.expired)
    }

    @Test fun expiredAccountIsInactive() = runBlocking {
        // This account signs in, yet sessionCheck answers Ok(false), so an inactive account is
        // told apart from a failed check.
        login("vencido", "vencido123")
        assertEquals(Outcome.Ok(false), ServiceLocator.repository.sessionCheck())
    }

    @Test fun dataCallsComeBackParsed() = runBlocking {
        login()
        val r = ServiceLocator.repository
        assertTrue(ok(r.sections()).any { it.slug == "adults" && it.requiresPin })
        assertTrue(ok(r.live("tv_live")).flatMap { it.channels }.any { it.id == 1001 })
        assertTrue(ok(r.moviesMixed()).isNotEmpty())
        assertTrue(ok(r.seriesMixed()).isNotEmpty())
        assertTrue(ok(r.catalogGroups(ContentKind.MOVIES)).groups!!.isNotEmpty())
        val page = ok(r.list(ContentKind.MOVIES, page = 1))
        // Page 1 holds 10 movies and hasMore is set, so the list asks for further pages.
        assertEquals(10, page.items!!.size)
        assertTrue(page.hasMore)
        assertEquals(2, ok(r.title("series", 301)).seasons!!.size)
        assertTrue(ok(r.search("noticias")).any { it.id == 1001 })
        assertTrue(ok(r.playUrl("movie", 101)).startsWith(StubServer.start() + "media/"))
        assertTrue(ok(r.pinState()).hasPin)
        // An unknown id comes back as Err rather than a thrown exception.
        assertTrue(r.title("movie", 99999) is Outcome.Err)
        ok(r.requestContent(777001, "movie", "La ciudad sumergida", null, null))
        // The request body StubServer recorded carries tmdb_id, compared as a Long.
        assertEquals(777001L, StubServer.recorded("request")[0]["tmdb_id"])
    }

    @Test fun keysLeftOutOfAReplyKeepTheirDefaults() {
        // The api's converter parses with a default Gson.
        val cats = Gson().fromJson("""{"ok":true,"categories":[{"category":"Vacía"},{"category":"Cine","channels":[{"id":7,"title":"Cine 7"}]}]}""",
            CategoriesResponse::class.java).categories
        // A category with no channels key still gets an empty list, and a channel with no type
        // reads as "live".
        assertEquals(listOf(emptyList(), listOf("live")), cats.map { c -> c.channels.map { it.type } })
        val series = Gson().fromJson("""{"ok":true,"title":{"id":3,"type":"series","seasons":[{"season":1}]}}""", TitleResponse::class.java)
        // A season without an episodes key parses to an empty list, not null.
        assertEquals(0, series.title!!.seasons!!.single().episodes.size)
    }
}
