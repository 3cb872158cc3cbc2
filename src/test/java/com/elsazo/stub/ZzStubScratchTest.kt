package com.elsazo.stub

import com.elsazo.app.data.api.*
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.security.MessageDigest

class ZzStubScratchTest {
    @Test fun all() = runBlocking {
        val base = StubServer.start()
        assertEquals(base, System.getProperty("raid.base_url"))
        StubServer.reset()
        var token: String? = null
        val http = OkHttpClient.Builder().addInterceptor { c ->
            val b = c.request().newBuilder(); token?.let { b.header("Authorization", "Bearer $it") }; c.proceed(b.build())
        }.build()
        val api = Retrofit.Builder().baseUrl(base).client(http).addConverterFactory(GsonConverterFactory.create()).build().create(RaidApi::class.java)

        assertEquals(401, api.sessionCheck().code())
        val bad = api.login(LoginRequest("demo", "nope", "SECRET-T"))
        println("bad login: $bad"); assertFalse(bad.ok)
        val ok = api.login(LoginRequest("demo", "demo123", "SECRET-T"))
        println("login: $ok"); assertTrue(ok.ok); token = ok.token
        println("session: " + api.sessionCheck().body())
        println("sections: " + api.sections().sections)
        val live = api.live("tv_live"); println("live: ${live.categories.map { it.category to it.channels.map { c -> "${c.id}:${c.title}:${c.type}:${c.logo}" } }}")
        assertTrue(api.live().categories.none { it.category == "Adultos" })
        val ev = api.events(); println("events: ${ev.categories}")
        for (id in listOf(2001, 2002, 2003)) println("event-state $id: ${api.eventState(id)}")
        val mixed = api.movies(layout = "mixed"); println("mixed rows: ${mixed.rows?.map { "${it.rowName}/${it.isProvider}/${it.count}/${it.items.size}" }}")
        println("groups: ${api.series(layout = "groups").groups}")
        val p1 = api.movies(sort = "alpha", page = 1); println("p1: ${p1.items?.map { it.title }} more=${p1.hasMore} total=${p1.total}")
        val p3 = api.movies(sort = "alpha", page = 3); println("p3: ${p3.items?.map { it.title }} more=${p3.hasMore}")
        println("letter #: ${api.movies(letter = "#").items?.map { it.title }}")
        println("letter A: ${api.movies(letter = "A", sort = "alpha").items?.map { it.title }}")
        println("provider netflix all: ${api.movies(provider = "netflix", all = 1).items?.size} / group Acción: ${api.movies(group = "Acción").total}")
        println("section cine_accion mixed: ${api.movies(layout = "mixed", section = "cine_accion").rows?.map { it.rowName }}")
        println("kids: ${api.kids(layout = "categories").rows?.map { it.rowName to it.items.map { i -> i.title } }}")
        for (t in listOf("live", "series", "vod")) println("adults $t: ${api.adults(t).items}")
        println("search: ${api.search("angeles", 40, null).items}")
        println("search live: ${api.search("noticias", 40, "live").items.map { it.title }}")
        println("search ciudad: ${api.search("ciudad").items} discover: ${api.discover("ciudad").items}")
        val t = api.title("series", 301).title!!; println("title: $t"); assertEquals(2, t.seasons!!.size)
        println("tmdb: ${api.title("tmdb_movie", 777001)}")
        println("unknown: ${api.title("movie", 9999)}")
        println("spotlight: ${api.spotlight("mundial")}")
        println("epg: ${api.epg(1001, "SECRET-T").epg.take(3)}")
        println("epg ev: ${api.epg(2001).epg}")
        val play = api.play("movie", 101, null); println("play: $play")
        println("play unavailable: ${api.play("movie", 126)} / episode: ${api.play("episode", 301201, "mkv")} / ended ev: ${api.play("live", 2003)}")
        http.newCall(Request.Builder().url(play.url!!).header("Range", "bytes=0-43").build()).execute().use { r ->
            println("media range: ${r.code} ${r.header("Content-Range")} ${r.body!!.bytes().size}") }
        http.newCall(Request.Builder().url(play.url!!).build()).execute().use { r ->
            val b = r.body!!.bytes(); println("media: ${r.code} ${r.header("Content-Type")} ${b.size} ${String(b, 0, 4)}") }
        println("pin-state: ${api.pinState()} verify 1234: ${api.verifyPin("1234")} verify 0000: ${api.verifyPin("0000")}")
        println("set-pin wrong: ${api.setPin(SetPinRequest("5555", "9999"))} ok: ${api.setPin(SetPinRequest("5555", "1234"))} verify: ${api.verifyPin("5555")}")
        println("set-pin remove: ${api.setPin(SetPinRequest("", "5555"))} state: ${api.pinState()}")
        println("request: ${api.requestContent(ContentRequest(777001, "movie", "La ciudad sumergida", 2025))} again: ${api.requestContent(ContentRequest(777001, "movie", "La ciudad sumergida"))}")
        println("config: ${api.appConfig("SECRET-T").config}")
        println("ann: ${api.announcements("SECRET-T").announcements.map { it.title }}")
        val up = api.appUpdate("SECRET-T"); println("update: $up")
        http.newCall(Request.Builder().url(up.url!!).build()).execute().use { r ->
            val hex = MessageDigest.getInstance("SHA-256").digest(r.body!!.bytes()).joinToString("") { "%02x".format(it) }
            assertEquals(up.sha, hex); println("update sha ok") }
        println("cv: ${api.catalogVersion("SECRET-T")}"); StubServer.bumpCatalogVersion(); println("cv: ${api.catalogVersion()}")
        println("register: ${api.registerDevice(mapOf("device_id" to "abc", "version_code" to "253"), "SECRET-T")}")
        val json = "application/json".toMediaType()
        http.newCall(Request.Builder().url(base + "crash-report?tenant=SECRET-T").post("""{"message":"boom","at":1700000000}""".toRequestBody(json)).build()).execute().close()
        http.newCall(Request.Builder().url(base + "stream-error?tenant=SECRET-T").post("""{"type":"live","id":1001,"reason":"x"}""".toRequestBody(json)).build()).execute().close()
        http.newCall(Request.Builder().url(base + "ping").build()).execute().use { println("ping: ${it.body!!.string()}") }
        http.newCall(Request.Builder().url(base + "speedtest?mb=2").build()).execute().use { println("speed: ${it.body!!.bytes().size}") }
        http.newCall(Request.Builder().url(base + "speedtest").post(ByteArray(3_000_000).toRequestBody(json)).build()).execute().use { println("speed up: ${it.body!!.string()}") }
        http.newCall(Request.Builder().url(base + "img/live/1001.png").build()).execute().use { println("img: ${it.code} ${it.body!!.bytes().size}") }
        http.newCall(Request.Builder().url(base + "web/buscar?q=<b>hola</b>").build()).execute().use { println("web: ${it.body!!.string()}") }
        for (k in listOf("request", "crash-report", "stream-error", "device-register")) println("rec $k: ${StubServer.recorded(k)}")
        println("requests: ${StubServer.requests}")
        assertTrue(StubServer.requests.none { it.contains("SECRET") })
        assertTrue(listOf("request", "crash-report", "stream-error", "device-register").flatMap { StubServer.recorded(it) }.none { it.toString().contains("SECRET") })
        token = "bogus"; println("bogus token sections: ${runCatching { api.sections() }.exceptionOrNull()}")
        StubServer.reset(); assertTrue(StubServer.requests.isEmpty())
        token = ok.token; println("after reset: ${runCatching { api.sections() }.exceptionOrNull()}")
        Unit
    }
}
