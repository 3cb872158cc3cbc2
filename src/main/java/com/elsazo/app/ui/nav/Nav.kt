/*
 * Builds the app's navigation graph and the helpers that turn catalog items into route strings.
 * openItem picks a player or detail route for an Item, with detailTypeFor choosing the detail
 * kind. AppNav owns one NavHostController that every destination, effect and overlay shares.
 * Around the NavHost it sends an expired session back to login and, in TV mode, reacts to the
 * process returning to the foreground and to incoming cast commands. In phone mode it lays a mini
 * live player over the screens. Every route string built here must match a pattern registered in
 * the NavHost, or navigate fails.
 */
package com.elsazo.app.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.CastCommand
import com.elsazo.app.core.CastReceiver
import com.elsazo.app.core.SessionState
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.ContentVersion
import com.elsazo.app.ui.MiniLivePlayer
import com.elsazo.app.ui.player.LivePlayback
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * UTF-8 form encoding for putting values into route segments or query arguments: a space becomes
 * "+" and "/" becomes "%2F", so the value cannot split the path; dec reverses it.
 */
internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
internal fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
/**
 * Yields one of four strings. Any type other than "series" counts as "movie", and only an explicit
 * available == false adds the prefix, so null counts as available. Example: type "series" with
 * available false gives "tmdb_series".
 */
internal fun detailTypeFor(item: Item): String {
    val base = if (item.type == "series") "series" else "movie"
    // TMDB fallback tiles route to a TMDB-only detail on the client.
    return if (item.available == false) "tmdb_$base" else base
}

/** Opens a catalog item (live → player; else detail page). */
fun openItem(nav: NavHostController, item: Item) {
    // Fills only the two path parts of the player pattern, so ext, series, local, start and sp
    // take their registered defaults.
    if (item.type == "live") nav.navigate("player/live/${item.id}")
    else {
        val tid = item.tmdbId
        // An unavailable item is opened by its TMDB id when it has one. Example: available=false,
        // tmdbId=550, id=12 gives "detail/tmdb_movie/550". Without a tmdbId it keeps item.id but
        // still takes the tmdb_ type. The id must print as an integer, because the detail pattern
        // declares it IntType.
        val detailId = if (item.available == false && tid != null) tid else item.id
        nav.navigate("detail/${detailTypeFor(item)}/$detailId")
    }
}

@Composable
fun AppNav() {
    // Remembered across recompositions; the effect lambdas below capture this same controller, so
    // they see the live back stack.
    val nav = rememberNavController()
    // deviceMode is no state: reading the back stack re-reads it on each navigation, so a form
    // picked in Settings takes effect at its new home (mini player, cast receiver).
    nav.currentBackStackEntryAsState().value
    val ctx = LocalContext.current

    // This value is only the key of the effect below. The effect re-reads the live flag, so a run
    // started for a value that has since been reset does nothing.
    val expired = SessionState.expired
    // Keyed on Unit, so it runs once while AppNav stays in composition.
    LaunchedEffect(Unit) { ContentVersion.ensureStarted() }
    // Session expired → reset the flag first, clear tokens and return to login.
    LaunchedEffect(expired) {
        if (SessionState.expired) {
            SessionState.expired = false
            ServiceLocator.tokenStore.clear()
            // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to
            // screens that needed the old tokens.
            nav.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
    Box(Modifier.fillMaxSize()) {
        // On return to foreground (ON_START after a real STOP), stop live
        // playback and drop back to Home if a player screen is on top.
        if (ServiceLocator.tokenStore.deviceMode == "tv") {
            // The process owner reports app-wide foreground and background, not the state of a
            // single activity.
            val procOwner = ProcessLifecycleOwner.get()
            DisposableEffect(procOwner) {
                // Adding an observer to an owner that is already started replays ON_START at once.
                // This flag makes that replayed event do nothing and reacts only to an ON_START
                // that follows a real ON_STOP.
                var wasStopped = false
                val obs = LifecycleEventObserver { _, e ->
                    when (e) {
                        Lifecycle.Event.ON_STOP -> wasStopped = true
                        Lifecycle.Event.ON_START -> if (wasStopped) {
                            wasStopped = false
                            val route = nav.currentDestination?.route.orEmpty()
                            // currentDestination.route is the registered pattern, such as
                            // "live_sec/{slug}" or the full "player/..." pattern, so these prefix
                            // and equality checks match on patterns, not filled-in values.
                            val onPlayer = route.startsWith("player/") ||
                                route == "live" || route == "live_usa" ||
                                route.startsWith("live_sec")
                            if (onPlayer) {
                                // Each step is wrapped on its own, so a failure while stopping
                                // playback still lets the pop run and cannot escape the observer.
                                // With inclusive = false, "home" stays on top; if it is not on the
                                // stack, nothing is popped.
                                runCatching { LivePlayback.stop() }
                                runCatching {
                                    nav.popBackStack("home", inclusive = false)
                                }
                            }
                        }
                        else -> {}
                    }
                }
                procOwner.lifecycle.addObserver(obs)
                onDispose { procOwner.lifecycle.removeObserver(obs) }
            }
        }
        // TV mode: receive cast commands and navigate to their routes.
        if (ServiceLocator.tokenStore.deviceMode == "tv") {
            // The receiver runs only while this TV branch stays composed; leaving composition
            // stops it.
            DisposableEffect(Unit) {
                CastReceiver.start(ctx)
                onDispose { CastReceiver.stop() }
            }
            val castCmd: CastCommand? = CastReceiver.pending.value
            LaunchedEffect(castCmd) {
                if (castCmd != null) {
                    // Clearing first means the re-keyed effect then sees null and does nothing, so
                    // one command leads to one navigation.
                    CastReceiver.pending.value = null
                    nav.navigate(castCmd.toRoute())
                }
            }
        }
        // The graph opens on "splash". A navigate call must fit one of these patterns, with the
        // declared types; for example, "detail/movie/abc" matches nothing because id is IntType.
        NavHost(navController = nav, startDestination = "splash") {
            composable("splash") { AppNavSplash(ctx, nav)(this, it) }
            composable("login") { with(LoginRoute(nav)) { invoke(it) } }
            composable("devicepick") { DevicePickDestination(nav)(this, it) }
            composable("home") { HomeRouteContent(nav).Content(this, it) }
            composable("live") { LiveRouteContent(nav).Content(this, it) }
            composable("live_usa") { LiveUsaRoute(nav)(this, it) }
            composable("live_sec/{slug}", arguments = listOf(navArgument("slug") { type = NavType.StringType })) { LiveSectionRoute(nav)(this, it) }
            composable("spotlight/{slug}", arguments = listOf(navArgument("slug") { type = NavType.StringType })) { AppNavSpotlight(nav)(this, it) }
            composable("catalog_sec/{kind}/{section}", arguments = listOf(navArgument("kind") { type = NavType.StringType }, navArgument("section") { type = NavType.StringType })) { CatalogSectionRoute(nav)(this, it) }
            composable("events") { EventListRoute(nav)(this, it) }
            composable("kids") { with(KidsRoute(nav)) { invoke(it) } }
            composable("catalog/{kind}", arguments = listOf(navArgument("kind") { type = NavType.StringType })) { with(CatalogRoute(nav)) { invoke(it) } }
            composable(
                "grid/{kind}/{mode}/{value}",
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType },
                    navArgument("mode") { type = NavType.StringType },
                    navArgument("value") { type = NavType.StringType },
                ),
            ) { TvGridDestination(nav)(this, it) }
            composable(
                "list/{kind}/{mode}/{value}",
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType },
                    navArgument("mode") { type = NavType.StringType },
                    navArgument("value") { type = NavType.StringType },
                ),
            ) { ListDestination(nav)(this, it) }
            composable("detail/{type}/{id}", arguments = listOf(
                navArgument("type") { type = NavType.StringType }, navArgument("id") { type = NavType.IntType })) { DetailDestination(nav)(this, it) }
            composable("search") { SearchDestination(nav)(this, it) }
            composable("search/{type}", arguments = listOf(navArgument("type") { type = NavType.StringType })) { SearchRoute(nav)(this, it) }
            composable("speedtest") { SpeedTestRoute(nav)(this, it) }
            composable("downloads") { DownloadsRoute(nav)(this, it) }
            composable("continue") { ContinueRoute(nav)(this, it) }
            composable("favorites") { TvFavoritesRoute(nav)(this, it) }
            composable("adults") { AdultsGateDestination(nav)(this, it) }
            composable("adults_grid") { AdultsScreenDestination(nav)(this, it) }
            composable("multiview") { MultiViewDestination(nav)(this, it) }
            composable("settings") { SettingsDestination(nav)(this, it) }
            // Title is an optional query argument that defaults to "", so a bare "event/42"
            // matches.
            composable("event/{id}?title={title}", arguments = listOf(
                navArgument("id") { type = NavType.IntType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" })) { EventRouteContent(nav).Content(this, it) }
            // All three arguments are optional query arguments; pin is a string that defaults to
            // "0".
            composable("web?url={url}&title={title}&pin={pin}",
                arguments = listOf(
                    navArgument("url") { type = NavType.StringType; defaultValue = "" },
                    navArgument("title") { type = NavType.StringType; defaultValue = "" },
                    navArgument("pin") { type = NavType.StringType; defaultValue = "0" })) { WebRouteContent(nav).Content(this, it) }
            // Only type and id are required path parts. The other arguments are optional strings,
            // with start defaulting to "0" and the rest to "".
            composable("player/{type}/{id}?ext={ext}&series={series}&local={local}&start={start}&sp={sp}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.IntType },
                    navArgument("ext") { type = NavType.StringType; defaultValue = "" },
                    navArgument("series") { type = NavType.StringType; defaultValue = "" },
                    navArgument("local") { type = NavType.StringType; defaultValue = "" },
                    navArgument("start") { type = NavType.StringType; defaultValue = "0" },
                    navArgument("sp") { type = NavType.StringType; defaultValue = "" })) { PlayerRoute(nav)(this, it) }
        }
        // Mini live player — phone mode only.
        if (ServiceLocator.tokenStore.deviceMode == "phone" &&
            LivePlayback.active && LivePlayback.minimized) {
            // Shown only when three things hold together: the device is in phone mode, live
            // playback is active, and it is minimized.
            MiniLivePlayer(
                onExpand = {
                    val sec = LivePlayback.section
                    nav.navigate(when (sec) {
                        // Expand goes back to the section that was playing: null opens "live",
                        // "live_usa" opens itself, and any other value, such as "nba", becomes
                        // "live_sec/nba".
                        null -> "live"
                        "live_usa" -> "live_usa"
                        else -> "live_sec/$sec"
                    })
                },
                onClose = { LivePlayback.stop() },
            )
        }
    }
}
