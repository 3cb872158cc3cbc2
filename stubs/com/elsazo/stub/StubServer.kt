/*
 * StubServer: a local stand-in of the app's REST server, for tests and for the start command
 * (`main` below). It answers every endpoint of com.elsazo.app.data.api.RaidApi plus the calls the
 * app makes outside Retrofit (ping, speedtest, crash-report, stream-error, the update file named by
 * app-update, the media URLs returned by play) and serves generated images and web pages.
 * Plain JDK com.sun.net.httpserver + Gson, on 127.0.0.1 and a free port. Every answer is computed
 * from the request and from the JSON files in stubs/data/ ("{base}" in them becomes the base URL).
 * The request's tenant value is dropped unread: never compared, recorded, logged or printed.
 */
package com.elsazo.stub

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object StubServer {
    private const val PAGE = 10
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create()
    private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
    private val hourFmt = DateTimeFormatter.ofPattern("H:mm").withZone(ZoneId.systemDefault())
    private val random = SecureRandom()

    @Volatile private var server: HttpServer? = null
    @Volatile private var base = ""
    private var t0 = 0L // start time (s, whole minute): events are placed relative to it

    // per-test state
    private val log = Collections.synchronizedList(ArrayList<String>())
    private val recs = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    private val tokens = ConcurrentHashMap<String, String>()  // token -> username
    private val pins = ConcurrentHashMap<String, String>()    // username -> own adult PIN
    private val version = AtomicInteger(1)

    // data (read-only after start)
    private var users = listOf<J>(); private var sections = listOf<J>(); private var liveCats = listOf<J>()
    private var eventCats = listOf<J>(); private var epgData = mapOf<String, Any?>(); private var spotlight = mapOf<String, Any?>()
    private var movies = listOf<J>(); private var series = listOf<J>(); private var discover = listOf<J>()
    private var providers = mapOf<String, Any?>(); private var groups = mapOf<String, Any?>(); private var app = mapOf<String, Any?>()
    private var updateBytes = ByteArray(0); private var updateSha = ""
    private val wav: ByteArray by lazy { wav(1, 8000) }
    private val vodWav: ByteArray by lazy { wav(30, 8000) }

    /** Starts the server once (idempotent) on a free loopback port, sets System property "raid.base_url" to its base URL, returns it. */
    @Synchronized fun start(): String {
        if (server != null) return base
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        base = "http://127.0.0.1:${s.address.port}/"
        t0 = now() / 60 * 60
        load()
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        server = s
        System.setProperty("raid.base_url", base)
        return base
    }

    @Synchronized fun stop() { server?.let { it.stop(0); (it.executor as? ExecutorService)?.shutdown() }; server = null }

    /** Recordings by kind ("request", "crash-report", "stream-error", "device-register"): JSON body + query params, without tenant. */
    fun recorded(kind: String): List<Map<String, Any?>> = recs[kind]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    /** Every request received, in order: path relative to the base URL + decoded query string, tenant removed. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    /** Per-test state back to the start: recordings, request log, tokens, PINs (from users.json), catalog version. */
    fun reset() { log.clear(); recs.clear(); tokens.clear(); resetPins(); version.set(1) }

    fun bumpCatalogVersion() { version.incrementAndGet() }

    @JvmStatic fun main(args: Array<String>) {
        println("StubServer: ${start()}  (users in stubs/data/users.json; Ctrl-C to stop)")
        Thread.currentThread().join()
    }

    // ── data ───────────────────────────────────────────────────────────────

    private fun read(name: String): Any? {
        val dir = File(System.getProperty("raid.stub_data") ?: "stubs/data")
        return gson.fromJson(File(dir, name).readText().replace("{base}", base), Any::class.java)
    }

    private fun load() {
        users = lst(read("users.json")); sections = lst(read("sections.json"))
        val live = map(read("live.json")); liveCats = live.l("categories"); eventCats = live.l("events"); epgData = map(live["epg"])
        spotlight = map(read("spotlight.json"))
        val cat = map(read("catalog.json"))
        providers = map(cat["providers"]); groups = map(cat["groups"])
        movies = cat.l("movies").map { it + ("type" to "vod") }
        series = cat.l("series").map { it + ("type" to "series") }
        discover = cat.l("discover").map { it + mapOf("id" to it["tmdb_id"], "available" to false) }
        app = map(read("app.json"))
        val up = map(app["update"])
        val size = (up.n("size_kb") ?: 64) * 1024
        val out = ByteArrayOutputStream()
        var i = 0
        while (out.size() < size) out.write(sha256("${up.s("file")}:${up.n("version_code")}:${i++}".toByteArray()))
        updateBytes = out.toByteArray().copyOf(size)
        updateSha = sha256(updateBytes).joinToString("") { "%02x".format(it) }
        resetPins()
    }

    private fun resetPins() { pins.clear(); users.forEach { u -> u.s("pin")?.takeIf { it.isNotBlank() }?.let { pins[u.s("username")!!] = it } } }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private class Resp(val code: Int, val body: Any?)

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/")
            val q = LinkedHashMap<String, String>()
            ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
                val k = dec(it.substringBefore("=")); if (k != "tenant") q[k] = dec(it.substringAfter("=", ""))
            }
            log.add(path + if (q.isEmpty()) "" else "?" + q.entries.joinToString("&") { "${it.key}=${it.value}" })
            route(ex, path, q)
        } catch (e: Exception) {
            runCatching { json(ex, 500, err("Error interno (${e.javaClass.simpleName})")) }
        } finally { ex.close() }
    }

    private fun route(ex: HttpExchange, p: String, q: Map<String, String>) {
        val get = ex.requestMethod == "GET" || ex.requestMethod == "HEAD"
        when {
            p == "speedtest" -> return speedtest(ex, q)
            p.startsWith("img/") && get -> return bytes(ex, png(p), "image/png")
            p.startsWith("web/") && get -> return bytes(ex, page(p, q).toByteArray(), "text/html; charset=utf-8")
            p.startsWith("media/") && get -> return media(ex, p, q)
            p == "update/" + map(app["update"]).s("file") && get -> return bytes(ex, updateBytes, "application/vnd.android.package-archive")
        }
        val posts = setOf("auth/login", "device-register", "set-pin", "request", "crash-report", "stream-error")
        if ((p in posts) != (ex.requestMethod == "POST")) return json(ex, if (p in posts || p in OPEN || p in AUTH) 405 else 404, err("no encontrado"))
        val body: Map<String, Any?> = if (p in posts) {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            (if (text.isBlank()) emptyMap() else runCatching { map(gson.fromJson(text, Any::class.java)).takeIf { text.trim().startsWith("{") } }.getOrNull()
                ?: return json(ex, 400, err("JSON inválido"))) - "tenant"
        } else emptyMap()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val user = tokens[token]?.let { n -> users.firstOrNull { it.s("username") == n } }
        val r: Any? = when (p) {
            in OPEN -> open(p, q, body, user)
            in AUTH -> if (user == null) Resp(401, err("unauthorized")) else authed(p, q, body, user, token)
            else -> Resp(404, err("no encontrado"))
        }
        if (r is Resp) json(ex, r.code, r.body) else json(ex, 200, r)
    }

    private val OPEN = setOf("auth/login", "ping", "app-config", "announcements", "app-update", "catalog-version",
        "crash-report", "stream-error", "device-register")
    private val AUTH = setOf("session-check", "sections", "live", "events", "event-state", "movies", "series", "kids", "adults",
        "search", "discover", "title", "spotlight", "epg", "play", "pin-state", "verify-pin", "set-pin", "request")

    private fun open(p: String, q: Map<String, String>, body: Map<String, Any?>, user: J?): Any? = when (p) {
        "auth/login" -> {
            val name = body.s("username")?.trim().orEmpty(); val pass = body.s("password").orEmpty()
            val u = users.firstOrNull { it.s("username").equals(name, true) && it.s("password") == pass }
            if (name.isEmpty() || pass.isEmpty()) err("Ingresa usuario y contraseña")
            else if (u == null) err("Usuario o contraseña incorrectos")
            else {
                val tok = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens[tok] = u.s("username")!!
                mapOf("ok" to true, "token" to tok, "user" to userInfo(u))
            }
        }
        "ping" -> mapOf("ok" to true, "time" to now())
        "app-config" -> mapOf("ok" to true, "config" to map(app["config"]) + ("has_pin" to (pinOf(user) != null)))
        "announcements" -> {
            val t = timeFmt.format(Instant.ofEpochSecond(now()))
            mapOf("ok" to true, "announcements" to app.l("announcements").filter {
                (it.s("starts_at") ?: "") <= t && (it.s("ends_at") ?: "9999") >= t })
        }
        "app-update" -> map(app["update"]).let { u ->
            mapOf("ok" to true, "version_code" to u["version_code"], "version_name" to u["version_name"], "notes" to u["notes"],
                "mandatory" to u["mandatory"], "url" to "${base}update/${u.s("file")}", "sha" to updateSha)
        }
        "catalog-version" -> mapOf("ok" to true, "version" to version.get().toString())
        else -> { record(p, body, q); mapOf("ok" to true) } // crash-report, stream-error, device-register
    }

    private fun authed(p: String, q: Map<String, String>, body: Map<String, Any?>, user: J, token: String): Any? = when (p) {
        "session-check" -> mapOf("ok" to true, "reachable" to true, "active" to active(user), "exp_date" to expOf(user)) +
            map(app["config"]).filterKeys { it.startsWith("expir") }
        "sections" -> mapOf("ok" to true, "sections" to sections.map { s -> s.filterKeys { it in SECTION_KEYS } })
        "live" -> {
            val sec = q["section"]?.takeIf { it.isNotBlank() && it != "all" }
            val cats = liveCats.filter { if (sec == null) !it.b("adult") else it.s("section") == sec }
            mapOf("ok" to true, "categories" to cats.map { c -> mapOf("category" to c.s("category"), "channels" to c.l("channels").map(::channel)) })
        }
        "events" -> mapOf("ok" to true, "categories" to eventCats.map { c ->
            mapOf("category" to c.s("category"), "channels" to c.l("channels").map(::channel)) })
        "event-state" -> eventCats.flatMap { it.l("channels") }.firstOrNull { it.n("id") == q["id"]?.toIntOrNull() }
            ?.let { e -> val st = eventState(e); mapOf("ok" to true, "state" to st, "online" to (st == "live" && e["online"] != false)) }
            ?: err("Evento no encontrado")
        "movies" -> catalog(movies, q)
        "series" -> catalog(series, q)
        "kids" -> {
            val kids = (movies + series).filter { it.b("kids") && !it.b("adult") && it["available"] != false }
            if (q["layout"] == "categories") mapOf("ok" to true, "rows" to byGroup(kids).map { (g, l) -> row("group", g, null, g, l) })
            else mapOf("ok" to true, "items" to kids.map(::item), "total" to kids.size)
        }
        "adults" -> {
            val type = kindOf(q["type"])
            val lives = liveCats.filter { it.b("adult") }.flatMap { it.l("channels") }.map(::channelItem)
            val all = lives + (movies + series).filter { it.b("adult") }.map(::item)
            val items = all.filter { type == null || it["type"] == type }
            mapOf("ok" to true, "items" to items, "total" to items.size)
        }
        "search" -> search(q, false)
        "discover" -> search(q, true)
        "title" -> title(q)
        "spotlight" -> spotlight(q["slug"].orEmpty())
        "epg" -> epg(q["stream"]?.toIntOrNull())
        "play" -> {
            val type = q["type"].orEmpty(); val id = q["id"]?.toIntOrNull()
            val (ext, error) = playable(type, id)
            if (error != null) err(error)
            else mapOf("ok" to true, "url" to "${base}media/$type/$id.${q["ext"]?.takeIf { it.isNotBlank() } ?: ext}?t=$token",
                "expires_in" to (app.n("play_ttl") ?: 21600))
        }
        "pin-state" -> mapOf("ok" to true, "has_pin" to (pinOf(user) != null), "has_user_pin" to pins.containsKey(user.s("username")), "is_user" to true)
        "verify-pin" -> pinOf(user).let { pin -> mapOf("ok" to true, "valid" to (pin == null || pin == q["pin"]?.trim()), "has_pin" to (pin != null)) }
        "set-pin" -> {
            val name = user.s("username")!!; val cur = pinOf(user)
            val pin = body.s("pin")?.trim().orEmpty()
            when {
                cur != null && body.s("current")?.trim() != cur -> err("El PIN actual no es correcto")
                pin.isNotEmpty() && !pin.matches(Regex("\\d{4,8}")) -> err("El PIN debe tener de 4 a 8 dígitos")
                else -> {
                    if (pin.isEmpty()) pins.remove(name) else pins[name] = pin
                    mapOf("ok" to true, "has_user_pin" to pins.containsKey(name))
                }
            }
        }
        "request" -> {
            val tmdb = (body["tmdb_id"] as? Number)?.toLong()
            if (tmdb == null || body.s("title").isNullOrBlank()) err("Solicitud incompleta")
            else {
                val again = recorded("request").any { (it["tmdb_id"] as? Number)?.toLong() == tmdb }
                record(p, body, q)
                mapOf("ok" to true, "message" to if (again) "Ya habías solicitado «${body.s("title")}»; sigue en la lista."
                    else "¡Solicitud enviada! Te avisaremos cuando «${body.s("title")}» esté disponible.")
            }
        }
        else -> Resp(404, err("no encontrado"))
    }

    private val SECTION_KEYS = setOf("slug", "type", "name", "icon", "requires_pin", "url")

    // ── answers ────────────────────────────────────────────────────────────

    private fun userInfo(u: J) = mapOf("username" to u.s("username"), "status" to u.s("status"), "exp_date" to expOf(u),
        "max_connections" to u.n("max_connections"), "is_trial" to (u.n("is_trial") ?: 0))

    private fun expOf(u: J): Long = (u["exp_date"] as? Number)?.toLong() ?: (t0 + (u.n("exp_in_days") ?: 0) * 86_400L)
    private fun active(u: J) = u.s("status").equals("Active", true) && expOf(u) > now()
    /** The adult PIN that applies: the user's own, else the app's default_pin; null = none. */
    private fun pinOf(u: J?): String? = u?.let { pins[it.s("username")] } ?: app.s("default_pin")?.takeIf { it.isNotBlank() }

    private fun channel(c: J): Map<String, Any?> {
        val start = c.n("start_min")?.let { t0 + it * 60L }
        val title = c.s("title") + (start?.let { " " + hourFmt.format(Instant.ofEpochSecond(it)) } ?: "")
        return mapOf("id" to c.n("id"), "title" to title, "logo" to (if (c.containsKey("logo")) c["logo"] else img("live", c.n("id"))), "type" to "live")
    }

    private fun channelItem(c: J) = channel(c).let { mapOf("id" to it["id"], "type" to "live", "title" to it["title"], "poster" to it["logo"]) }

    private fun eventState(e: J): String {
        val start = t0 + (e.n("start_min") ?: 0) * 60L
        return when { now() < start -> "upcoming"; now() < start + (e.n("minutes") ?: 120) * 60L -> "live"; else -> "ended" }
    }

    private fun img(kind: String, id: Any?) = "${base}img/$kind/$id.png"

    private fun item(t: J): Map<String, Any?> = mapOf("id" to t.n("id"), "type" to t.s("type"), "title" to t.s("title"),
        "poster" to (t.s("poster") ?: img(t.s("type")!!, t.n("id"))), "year" to t.n("year"), "rating" to t["rating"],
        "provider" to t.s("provider"), "ext" to (t.s("ext") ?: if (t.s("type") == "vod") "mp4" else null),
        "available" to (t["available"] != false), "tmdb_id" to t.n("tmdb_id"))

    private fun byGroup(l: List<J>) = l.sortedByDescending { it.s("added").orEmpty() }.groupBy { it.s("group") ?: "Otros" }
        .entries.sortedBy { e -> groups.keys.indexOf(e.key).let { if (it < 0) 99 else it } }.map { it.key to it.value }

    private fun row(kind: String, key: String, slug: String?, name: String, l: List<J>) = mapOf("kind" to kind, "key" to key,
        "slug" to slug, "group" to (if (kind == "group") key else null), "name" to name, "color" to groups[key],
        "count" to l.size, "items" to l.take(PAGE).map(::item))

    private fun catalog(all: List<J>, q: Map<String, String>): Any {
        var list = all.filter { !it.b("adult") }
        sections.firstOrNull { it.s("slug") == q["section"] }?.get("groups")?.let { g -> list = list.filter { it.s("group") in (g as List<*>) } }
        when (q["layout"]) {
            "mixed" -> return mapOf("ok" to true, "rows" to byGroup(list).map { (g, l) -> row("group", g, null, g, l) } +
                list.sortedByDescending { it.s("added").orEmpty() }.filter { it.s("provider") != null }.groupBy { it.s("provider")!! }
                    .map { (p, l) -> row("provider", p, p, providers.s(p) ?: p, l) })
            "groups" -> return mapOf("ok" to true, "groups" to byGroup(list).map { (g, l) -> mapOf("name" to g, "count" to l.size) })
        }
        q["group"]?.takeIf { it.isNotBlank() }?.let { g -> list = list.filter { it.s("group").equals(g, true) } }
        q["provider"]?.takeIf { it.isNotBlank() }?.let { p ->
            list = list.filter { it.s("provider").equals(p, true) || providers.s(it.s("provider") ?: "").equals(p, true) } }
        val letter = q["letter"]?.takeIf { it.isNotBlank() }?.uppercase()
        if (letter != null) list = list.filter { t ->
            val c = norm(t.s("title")).firstOrNull()?.uppercaseChar() ?: '#'
            if (letter == "#") c !in 'A'..'Z' else c.toString() == letter }
        val sort = q["sort"]?.takeIf { it.isNotBlank() } ?: "alpha"
        list = list.sortedBy { norm(it.s("title")) }.let { l ->
            when (sort) {
                "recent", "new", "added", "latest" -> l.sortedByDescending { it.s("added").orEmpty() }
                "rating", "top" -> l.sortedByDescending { (it["rating"] as? Number)?.toDouble() ?: 0.0 }
                "year" -> l.sortedByDescending { it.n("year") ?: 0 }
                else -> l
            }
        }
        val everything = q["all"] == "1"
        val page = if (everything) 1 else (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val slice = if (everything) list else list.drop((page - 1) * PAGE).take(PAGE)
        return mapOf("ok" to true, "items" to slice.map(::item), "page" to page, "sort" to sort, "letter" to letter,
            "has_more" to (!everything && page * PAGE < list.size), "provider" to q["provider"], "group" to q["group"], "total" to list.size)
    }

    /** search: available titles + live channels; discover: titles not in the catalog, which can be requested. */
    private fun search(q: Map<String, String>, requestable: Boolean): Any {
        val term = norm(q["q"]).trim()
        val type = kindOf(q["type"])
        val pool = if (requestable) ((movies + series).filter { it["available"] == false && !it.b("adult") } + discover).map(::item)
        else liveCats.filter { !it.b("adult") }.flatMap { it.l("channels") }.map(::channelItem) +
            (movies + series).filter { it["available"] != false && !it.b("adult") }.map(::item)
        val hits = if (term.isEmpty()) emptyList() else pool.filter { (type == null || it["type"] == type) && norm(it["title"] as? String).contains(term) }
        return mapOf("ok" to true, "q" to q["q"], "items" to hits.take(q["limit"]?.toIntOrNull() ?: 40))
    }

    private fun title(q: Map<String, String>): Any {
        val type = q["type"].orEmpty(); val id = q["id"]?.toIntOrNull()
        val kind = if (type.removePrefix("tmdb_") == "series") "series" else "vod"
        val pool = if (kind == "series") series else movies
        val t = (if (type.startsWith("tmdb_")) (pool + discover.filter { it.s("type") == kind }).firstOrNull { it.n("tmdb_id") == id }
        else pool.firstOrNull { it.n("id") == id }) ?: return err("Título no encontrado")
        val d = LinkedHashMap(item(t))
        d["type"] = if (kind == "series") "series" else "movie"
        d["backdrop"] = t.s("backdrop") ?: img("backdrop", t.n("id"))
        d["overview"] = t.s("overview") ?: "${t.s("title")} (${t.n("year")}). ${t.s("group") ?: ""}".trim()
        if (kind == "series") d["seasons"] = seasons(t)
        return mapOf("ok" to true, "title" to d)
    }

    /** Episodes come from the titles in the data; episode id = series id × 1000 + season × 100 + number. */
    private fun seasons(t: J) = (t["seasons"] as? List<*>).orEmpty().mapIndexed { i, eps ->
        mapOf("season" to i + 1, "episodes" to (eps as List<*>).mapIndexed { j, name ->
            mapOf("id" to t.n("id")!! * 1000 + (i + 1) * 100 + j + 1, "num" to j + 1, "title" to name, "ext" to (t.s("ext") ?: "mp4")) })
    }

    private fun spotlight(slug: String): Any {
        val sp = map(spotlight[slug]).takeIf { it.isNotEmpty() } ?: return err("Sección no encontrada")
        return mapOf("ok" to true, "name" to sp.s("name"), "cards" to sp.l("cards").mapIndexed { i, c ->
            mapOf("background" to (c.s("background") ?: img("spotlight", "$slug-${i + 1}")), "logo" to c.s("logo"),
                "title" to c.s("title"), "label" to c.s("label"), "description" to c.s("description"), "button" to c.s("button"),
                "row_type" to c.s("row_type"), "row" to c.l("row").mapNotNull { ref ->
                    val id = ref.n("id")
                    if (ref.s("type") == "live") findChannel(id)?.let(::channelItem)
                    else (if (ref.s("type") == "series") series else movies).firstOrNull { it.n("id") == id }?.let(::item)
                }.map { it.filterKeys { k -> k in SPOT_KEYS } })
        })
    }

    private val SPOT_KEYS = setOf("id", "type", "title", "poster", "year", "rating", "ext")

    /** Hour-long programmes from two hours ago on, titles from the data by hour; an event channel has its event. */
    private fun epg(id: Int?): Any {
        val ch = findChannel(id) ?: return mapOf("ok" to false, "error" to "Canal no encontrado", "epg" to emptyList<Any>())
        fun prog(t: String, s: Long, e: Long, d: String = "$t · ${ch.s("title")}") = mapOf("title" to t, "desc" to d,
            "start" to timeFmt.format(Instant.ofEpochSecond(s)), "end" to timeFmt.format(Instant.ofEpochSecond(e)), "start_ts" to s, "end_ts" to e)
        ch.n("start_min")?.let { m -> val s = t0 + m * 60L; return mapOf("ok" to true, "epg" to listOf(prog(ch.s("title")!!, s, s + (ch.n("minutes") ?: 120) * 60L, "Evento en vivo"))) }
        val names = (epgData[id.toString()] ?: epgData["*"]) as List<*>
        val h0 = now() / 3600 - 2
        return mapOf("ok" to true, "epg" to (0 until 8).map { i -> val h = h0 + i; prog(names[(h % names.size).toInt()].toString(), h * 3600, h * 3600 + 3600) })
    }

    private fun findChannel(id: Int?) = (liveCats + eventCats).flatMap { it.l("channels") }.firstOrNull { it.n("id") == id }

    /** (default extension, error) for what play / media may serve. */
    private fun playable(type: String, id: Int?): Pair<String, String?> {
        fun vod(t: J?) = when { t == null -> "mp4" to "Título no encontrado"; t["available"] == false -> "mp4" to "Este título aún no está disponible"; else -> (t.s("ext") ?: "mp4") to null }
        val eps = { series.flatMap { s -> seasons(s).flatMap { it["episodes"] as List<*> } }.map { map(it) } }
        return when (type) {
            "live" -> findChannel(id)?.let { if (it.containsKey("start_min") && eventState(it) == "ended") "mp4" to "El evento ya terminó" else "mp4" to null }
                ?: ("mp4" to "Canal no encontrado")
            "movie", "vod" -> vod(movies.firstOrNull { it.n("id") == id })
            "episode" -> eps().firstOrNull { it.n("id") == id }?.let { (it.s("ext") ?: "mp4") to null } ?: ("mp4" to "Episodio no encontrado")
            "series" -> series.firstOrNull { it.n("id") == id }?.let { vod(it + ("ext" to (it.s("ext") ?: "mp4"))) }
                ?: eps().firstOrNull { it.n("id") == id }?.let { (it.s("ext") ?: "mp4") to null } ?: ("mp4" to "Serie no encontrada")
            else -> "mp4" to "Tipo no válido"
        }
    }

    private fun media(ex: HttpExchange, p: String, q: Map<String, String>) {
        val parts = p.split("/")
        val id = parts.getOrNull(2)?.substringBefore(".")?.toIntOrNull()
        if (q["t"].isNullOrEmpty() || !tokens.containsKey(q["t"])) return json(ex, 403, err("forbidden"))
        if (parts.size != 3 || playable(parts[1], id).second != null) return json(ex, 404, err("no encontrado"))
        // An event's stream has no signal outside its hours: play answers its URL before it starts, the URL gives no media.
        if (parts[1] == "live" && findChannel(id)?.let { it.containsKey("start_min") && eventState(it) != "live" } == true) return json(ex, 200, err("sin señal"))
        val movie = if (parts[1] == "movie") movies.firstOrNull { it.n("id") == id } else null
        // A movie whose media_status is set answers its media with that status (a stream that fails to play).
        movie?.n("media_status")?.let { return json(ex, it, err("no disponible")) }
        // A movie asked as .mkv: Matroska with its audio and subtitle languages from the data (player's track menu).
        if (movie != null && parts[2].endsWith(".mkv")) return bytes(ex, mkv(movie.strs("audio").ifEmpty { listOf("und") }, movie.strs("subs")), "video/x-matroska")
        // Movies and episodes last 30 s (time to seek, resume and reach the end); a live stream's piece, 1 s.
        bytes(ex, if (parts[1] == "live") wav else vodWav, "audio/wav")
    }

    /** One second of silence as Matroska: a 16-bit PCM track per audio language, an empty UTF-8 subtitle track per subs language. */
    private fun mkv(audio: List<String>, subs: List<String>, rate: Int = 8000): ByteArray {
        fun el(id: Long, vararg body: ByteArray): ByteArray {
            val b = body.fold(ByteArray(0)) { a, x -> a + x }
            val n = (64 - java.lang.Long.numberOfLeadingZeros(id) + 7) / 8
            // Element id as written (marker bits included), then the size as an 8-byte EBML number.
            return ByteArray(n) { (id shr (8 * (n - 1 - it))).toByte() } + ByteBuffer.allocate(8).putLong(b.size.toLong() or (1L shl 56)).array() + b
        }
        fun uint(id: Long, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())
        fun str(id: Long, v: String) = el(id, v.toByteArray())
        fun flt(id: Long, v: Double) = el(id, ByteBuffer.allocate(8).putDouble(v).array())
        fun track(n: Int, type: Long, codec: String, lang: String, vararg more: ByteArray) =
            el(0xAE, uint(0xD7, n.toLong()), uint(0x73C5, n.toLong()), uint(0x83, type), str(0x86, codec), str(0x22B59C, lang), *more)
        val tracks = audio.mapIndexed { i, l -> track(i + 1, 2, "A_PCM/INT/LIT", l, el(0xE1, flt(0xB5, rate.toDouble()), uint(0x9F, 1), uint(0x6264, 16))) } +
            subs.mapIndexed { i, l -> track(audio.size + i + 1, 0x11, "S_TEXT/UTF8", l) }
        val blocks = audio.indices.map { i -> el(0xA3, byteArrayOf((0x81 + i).toByte(), 0, 0, 0x80.toByte()), ByteArray(rate * 2)) }
        return el(0x1A45DFA3, str(0x4282, "matroska")) + el(0x18538067,
            el(0x1549A966, uint(0x2AD7B1, 1_000_000), flt(0x4489, 1000.0)),
            el(0x1654AE6B, *tracks.toTypedArray()),
            el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray()))
    }

    private fun speedtest(ex: HttpExchange, q: Map<String, String>) {
        if (ex.requestMethod == "POST") {
            var n = 0L; val buf = ByteArray(65_536)
            ex.requestBody.use { while (true) { val r = it.read(buf); if (r < 0) break; n += r } }
            return json(ex, 200, mapOf("ok" to true, "bytes" to n))
        }
        val total = (q["mb"]?.toLongOrNull() ?: 1L).coerceIn(0, 200) * 1_048_576
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (total == 0L) -1 else total)
        val buf = ByteArray(65_536) { (it * 31).toByte() }
        try { ex.responseBody.use { out -> var left = total; while (left > 0) { val n = minOf(left, buf.size.toLong()).toInt(); out.write(buf, 0, n); left -= n } } }
        catch (_: IOException) { /* client stopped reading */ }
    }

    private fun page(p: String, q: Map<String, String>): String {
        val name = esc(p.removePrefix("web/").replace('/', ' '))
        val found = q["q"]?.let { "<p>Resultados para: <b>${esc(it)}</b></p>" } ?: ""
        return "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>$name</title></head>" +
            "<body style=\"background:#111;color:#eee;font-family:sans-serif\"><h1>$name</h1>$found<p>Página de prueba del servidor local.</p></body></html>"
    }

    private fun record(kind: String, body: Map<String, Any?>, q: Map<String, String>) {
        val list = recs.computeIfAbsent(kind) { Collections.synchronizedList(ArrayList()) }
        list.add(Collections.unmodifiableMap(LinkedHashMap(body - "tenant").apply { putAll(q - "tenant") }))
    }

    private fun json(ex: HttpExchange, code: Int, body: Any?) = send(ex, code, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, data: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") { ex.responseHeaders.set("Content-Length", data.size.toString()); ex.sendResponseHeaders(code, -1); return }
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        ex.responseBody.write(data)
    }

    /** Whole body, or one "Range: bytes=a-b" slice (players and downloaders ask for ranges). */
    private fun bytes(ex: HttpExchange, data: ByteArray, type: String) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty()) ?: return send(ex, 200, data, type)
        val from = m.groupValues[1].toInt(); val to = (m.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE).coerceAtMost(data.size - 1)
        if (from > to) { ex.responseHeaders.set("Content-Range", "bytes */${data.size}"); return send(ex, 416, ByteArray(0), type) }
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${data.size}")
        send(ex, 206, data.copyOfRange(from, to + 1), type)
    }

    // ── generated files ────────────────────────────────────────────────────

    /** A silent mono 16-bit PCM WAV. */
    private fun wav(seconds: Int, rate: Int): ByteArray {
        val n = seconds * rate * 2
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(rate); putInt(rate * 2); putShort(2); putShort(16); put("data".toByteArray()); putInt(n)
        }.array()
    }

    /** A small solid-colour PNG, the colour taken from the path. */
    private fun png(seed: String, w: Int = 32, h: Int = 48): ByteArray {
        val c = seed.hashCode() and 0x7F7F7F or 0x202020
        val raw = ByteArrayOutputStream().apply { repeat(h) { write(0); repeat(w) { write(c shr 16); write(c shr 8 and 255); write(c and 255) } } }
        val out = ByteArrayOutputStream(); val d = DataOutputStream(out)
        fun chunk(t: String, b: ByteArray) { d.writeInt(b.size); d.write(t.toByteArray()); d.write(b); d.writeInt(CRC32().apply { update(t.toByteArray()); update(b) }.value.toInt()) }
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun now() = System.currentTimeMillis() / 1000
    private fun err(msg: String) = mapOf("ok" to false, "error" to msg)
    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    /** Lower case without accents, for search and sorting ("Ángeles" ~ "angeles"). */
    private fun norm(s: String?) = Normalizer.normalize(s.orEmpty(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
    /** The app's type names: "vod" for movies ("movie"/"movies" accepted), "series", "live"; null = any. */
    private fun kindOf(t: String?) = when (t?.lowercase()) { null, "", "all" -> null; "movie", "movies", "vod" -> "vod"; "tv" -> "live"; else -> t?.lowercase() }
    @Suppress("UNCHECKED_CAST") private fun lst(a: Any?) = (a as? List<J>).orEmpty()
    @Suppress("UNCHECKED_CAST") private fun map(a: Any?) = (a as? Map<String, Any?>).orEmpty()
    private fun Map<String, Any?>.s(k: String) = this[k] as? String
    private fun Map<String, Any?>.n(k: String) = (this[k] as? Number)?.toInt()
    private fun Map<String, Any?>.b(k: String) = this[k] == true
    private fun Map<String, Any?>.l(k: String) = lst(this[k])
    private fun Map<String, Any?>.strs(k: String) = (this[k] as? List<*>).orEmpty().map { it.toString() }
}

private typealias J = Map<String, Any?>
