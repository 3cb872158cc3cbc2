/*
 * Draws the TV home screen, showing a loading view, an error view or the home content depending on
 * the HomeViewModel state. The home content turns the sections into tiles through homeMenuTiles
 * and lays them out in one of five arrangements chosen by the branding's homeLayout number.
 * Layouts 2 to 5 split the tiles into content and function groups using FUNCTION_SLUGS and place
 * the groups in separate rows or in a sidebar. HomeContent creates one FocusRequester, each layout
 * attaches it to at most one first tile, and it is focused shortly after the sections arrive.
 * Activating a tile opens its section, except the "exit" slug, which calls onLogout, while the
 * Back key raises an exit confirmation that finishes the Activity.
 */
package com.elsazo.app.ui.tv

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.components.ExitConfirmOverlay
import com.elsazo.app.ui.home.HomeViewModel
import com.elsazo.app.ui.homeMenuTiles
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.webIconFor

/**
 * Slugs that count as function tiles. Layouts 2 to 5 split the tile list with in and !in against
 * this set, so each tile lands in exactly one group and keeps its order. Any slug not listed here
 * is treated as content. A "favorites" slug is grouped as a function but gets the GridView icon
 * from iconFor's else branch.
 */
private val FUNCTION_SLUGS = setOf("search", "favs", "favorites", "continue", "downloads", "settings", "exit")

// Icono por slug de sección; los slugs desconocidos usan GridView.
private fun iconFor(slug: String): ImageVector = when (slug) {
    "events" -> Icons.Filled.SportsSoccer
    "tv_live" -> Icons.Filled.LiveTv
    "web" -> Icons.Filled.Language
    "movies" -> Icons.Filled.Movie
    "series" -> Icons.Filled.VideoLibrary
    "kids" -> Icons.Filled.ChildCare
    "live_usa" -> Icons.Filled.Public
    "multiview" -> Icons.Filled.GridView
    "adults" -> Icons.Filled.Lock

    "search" -> Icons.Filled.Search
    "favs" -> Icons.Filled.Star
    "continue" -> Icons.Filled.PlayCircle
    "downloads" -> Icons.Filled.Download
    "settings" -> Icons.Filled.Settings
    "exit" -> Icons.Filled.Logout
    else -> Icons.Filled.GridView
}

/**
 * Owns the two screen-level flags for the announcements dialog and the exit overlay, and picks
 * loading, error or home content from the view model. onOpenSection receives every activated tile
 * except "exit"; onLogout is reached only through an "exit" tile.
 */
@Composable
fun TvHomeScreen(
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    vm: HomeViewModel = viewModel()
) {
    val branding = ServiceLocator.branding
    // La Activity se usa para finish() al confirmar la salida.
    val context = LocalContext.current
    // The as? cast yields null when the composition's context isn't an Activity, and confirming
    // exit then does nothing because finish() is called with ?.
    val activity = context as? Activity

    // Diálogo de avisos (se muestra una sola vez).
    var showAvisos by remember { mutableStateOf(false) }
    // Keyed on branding.loaded, so the check runs on first composition and again whenever loaded
    // changes. The announcementsShown flag lives on the shared branding object rather than in this
    // composable, so it survives this screen leaving and coming back.
    LaunchedEffect(branding.loaded) {
        if (branding.loaded && branding.announcements.isNotEmpty() && !branding.announcementsShown) {
            // Set before the dialog opens, so a rerun of this effect or a new instance of the
            // screen finds the flag already true and never opens the dialog again.
            branding.announcementsShown = true
            showAvisos = true
        }
    }

    // ATRÁS en el home central muestra ventana de confirmación (no envía a background).
    // Con el diálogo abierto el handler se desactiva para que no se duplique.
    var showExit by remember { mutableStateOf(false) }
    // Back never finishes anything by itself; the Activity closes only through the overlay's
    // onExit.
    BackHandler(enabled = !showExit) { showExit = true }

    BrandingBackground {
        when {
            // Loading is tested first, so if loading and error are both set, only TvLoading shows.
            vm.loading -> TvLoading()
            // This re-reads the error property, and the earlier null check doesn't carry over to
            // that read, so the elvis fallback supplies a non-null String.
            vm.error != null -> TvError(vm.error ?: "Error")
            else -> HomeContent(vm, onOpenSection, onLogout)
        }
    }

    // The dismiss callback clears only the local flag; announcementsShown stays true, so closing
    // the dialog is final.
    if (showAvisos) {
        AvisosDialog(branding.announcements) { showAvisos = false }
    }
    if (showExit) {
        // onExit finishes the Activity and doesn't call onLogout, so only the "exit" tile reaches
        // onLogout.
        ExitConfirmOverlay(
            onCancel = { showExit = false },
            onExit = { activity?.finish() }
        )
    }
}

/**
 * Builds the expiry sentence and the shared focus requester, draws the top bar, and hands the tile
 * list to the layout chosen by branding.homeLayout.
 */
@Composable
private fun HomeContent(vm: HomeViewModel, onOpenSection: (Section) -> Unit, onLogout: () -> Unit) {
    // Aviso de vencimiento de la cuenta (formato es-ES, sin depender de "now")
    val vence = remember(vm.expDate) {
        // java.util.Date takes milliseconds, so expDate is in seconds and is multiplied by 1000.
        // For example, 86400 becomes 86,400,000 ms, one day after the epoch, which shows as
        // 02/01/1970 in UTC; the default time zone applies. A value of 0 or less gives "", which
        // every layout reads as no expiry line.
        if (vm.expDate > 0) "La cuenta vence el " + java.text.SimpleDateFormat("dd/MM/yyyy", ES)
            .format(java.util.Date(vm.expDate * 1000)) else ""
    }
    // One requester for the whole home. It is passed down and attached only to the first tile of
    // whichever group gets initial focus in the active layout.
    val firstFocus = remember { FocusRequester() }
    // Foco al entrar: en cuanto las tarjetas están montadas, posicionamos el foco
    // en la primera.
    LaunchedEffect(vm.sections.size) {
        if (vm.sections.isNotEmpty()) {
            // The 120 ms pause gives the layout time to compose and attach the requester to a tile
            // before focus is requested.
            kotlinx.coroutines.delay(120)
            // requestFocus throws when the requester isn't attached to any focus target, for
            // example when the chosen layout drew no tile. runCatching absorbs that, so the home
            // still shows, just without initial focus.
            runCatching { firstFocus.requestFocus() }
        }
    }
    // The top bar takes its natural height, and the weighted Box below fills whatever height is
    // left.
    Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Barra superior: usuario + vence, alineados a la derecha.
        TvTopBar {
            // Username and short expiry date stack right-aligned. Each line is skipped when its
            // value is missing: a null username, or an expDate of 0 or less.
            Column(horizontalAlignment = Alignment.End) {
                vm.username?.let { Text(it, color = Color.White, fontSize = 14.sp) }
                // Same date format as vence but with a shorter prefix. It is formatted again on
                // each recomposition instead of reusing the remembered string.
                if (vm.expDate > 0) Text("vence " + java.text.SimpleDateFormat("dd/MM/yyyy", ES).format(java.util.Date(vm.expDate * 1000)), color = LiveGreen, fontSize = 11.sp)
            }
        }

        // Cuerpo centrado que rellena el resto — uno de 5 layouts según el branding.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Every layout receives this list; layouts 2 to 5 split it by FUNCTION_SLUGS, while
            // layout 1 shows it whole.
            val tiles = homeMenuTiles(vm.sections)
            // The branding's welcome text wins, and otherwise a greeting is built from the
            // username. When both are null, welcome is null: layouts 1 and 3 replace it with
            // "Bienvenido", while layouts 2, 4 and 5 omit the line.
            val welcome = ServiceLocator.branding.welcome ?: vm.username?.let { "Bienvenido, $it" }
            // Any value other than 2 to 5, including 1 or an unexpected number, falls through to
            // HomeLayoutOne.
            when (ServiceLocator.branding.homeLayout) {
                2 -> HomeLayoutTwo(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                3 -> HomeLayoutThree(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                4 -> HomeLayoutFour(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                5 -> HomeLayoutFive(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                else -> HomeLayoutOne(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
            }
        }
    }
}

/** Layout 2: fila de contenido + fila de funciones abajo. */
@Composable
private fun HomeLayoutTwo(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    // Content tiles get the first labelled carousel and the initial focus; function tiles get a
    // second one below. Both carousels use small tiles.
    val contentTiles = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val functionTiles = tiles.filter { it.slug in FUNCTION_SLUGS }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start) {
        if (welcomeMsg != null) {
            Text(text = welcomeMsg, color = Color(0xFFC9D2D0), fontSize = 18.sp,
                modifier = Modifier.padding(bottom = 22.dp),)
        }
        if (contentTiles.isNotEmpty()) {
            CarouselLabel("Contenido")
            TileCarousel(contentTiles, firstFocus, onOpenSection, onLogout, big = false)
        }
        if (functionTiles.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            CarouselLabel("Funciones")
            // The function carousel takes firstFocus only when there is no content carousel, so
            // the requester is never attached twice. If both lists are empty, no tile gets it and
            // the request in HomeContent fails quietly.
            TileCarousel(functionTiles, if (contentTiles.isEmpty()) firstFocus else null,
                onOpenSection, onLogout, big = false)
        }
        if (vence.isNotEmpty()) {
            Text(text = vence, color = raidRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 22.dp),)
        }
    }
}

@Composable
private fun CarouselLabel(text: String) {
    // Small heading above a carousel, used by layouts 2 and 4.
    Text(text = text, color = Color(0xFFAEB8B5), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 2.dp, bottom = 10.dp),)
}

/**
 * Draws the tiles in one horizontally scrolling row with 20 dp gaps. The first tile carries
 * firstFocus when it is non-null; a null disables initial focus for this row.
 */
@Composable
private fun TileCarousel(
    tiles: List<Section>,
    firstFocus: FocusRequester?,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    big: Boolean = false
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        tiles.forEachIndexed { idx, s ->
            val name = s.name
            // The icon choice matches SectionSideItem, so a section shows the same icon in a
            // carousel and in a sidebar.
            val icon = if (s.type == "web") webIconFor(s.icon) else iconFor(s.slug)
            // Only these two slugs get the EN VIVO tag.
            val live = (s.slug == "tv_live" || s.slug == "live_usa")
            val requiresPin = s.requiresPin
            // Only index 0 gets the requester, so each carousel offers at most one initial-focus
            // target.
            val tileMod = if (idx == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier
            // remember is keyed on the section and both callbacks, so MenuTile keeps the same
            // onClick instance across recompositions until one of those three changes.
            val onClick = remember(s, onLogout, onOpenSection) {
                { if (s.slug == "exit") onLogout() else onOpenSection(s) }
            }
            MenuTile(name, icon, live, requiresPin, big, tileMod, onClick)
        }
    }
}

// ╔══════════════════════════════════════════════════════════════════════╗
// ║  HOME — diseño 3                                                     ║
// ╚══════════════════════════════════════════════════════════════════════╝
@Composable
private fun HomeLayoutThree(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester?,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit
) {
    // No carousel labels here, and the greeting always shows. Both rows use the default small
    // tiles.
    val contentTiles = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val funcTiles = tiles.filter { it.slug in FUNCTION_SLUGS }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // Saludo: el mensaje configurable, o "Bienvenido" si no hay.
        Text(welcomeMsg ?: "Bienvenido", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Light, modifier = Modifier.padding(bottom = 30.dp))

        if (contentTiles.isNotEmpty()) TileCarousel(contentTiles, firstFocus, onOpenSection, onLogout)
        // Salto + segunda fila para las funciones; toman el foco inicial solo si no hay contenido
        if (funcTiles.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            // As in layout 2, function tiles get the requester only when no content row exists.
            TileCarousel(funcTiles, if (contentTiles.isEmpty()) firstFocus else null, onOpenSection, onLogout)
        }
        if (vence.isNotEmpty()) Text(vence, color = raidRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 26.dp))
    }
}

@Composable
private fun HomeLayoutFour(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit
) {
    // Same structure as layout 2, but content tiles are big (176 dp square) while function tiles
    // keep the small size.
    val content = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val functions = tiles.filter { it.slug in FUNCTION_SLUGS }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        if (welcomeMsg != null) {
            Text(
                text = welcomeMsg,
                modifier = Modifier.padding(bottom = 20.dp),
                color = Color(0xFFC9D2D0),
                fontSize = 18.sp
            )
        }
        // Carrusel "Contenido": recibe el foco inicial.
        if (content.isNotEmpty()) {
            CarouselLabel("Contenido")
            TileCarousel(
                tiles = content,
                firstFocus = firstFocus,
                onOpenSection = onOpenSection,
                onLogout = onLogout,
                big = true
            )
        }
        // Carrusel "Funciones": solo toma el foco inicial si no hay contenido.
        if (functions.isNotEmpty()) {
            Spacer(Modifier.height(22.dp))
            CarouselLabel("Funciones")
            TileCarousel(
                tiles = functions,
                firstFocus = if (content.isEmpty()) firstFocus else null,
                onOpenSection = onOpenSection,
                onLogout = onLogout
            )
        }
        if (vence.isNotEmpty()) {
            Text(
                text = vence,
                modifier = Modifier.padding(top = 20.dp),
                color = raidRed,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** Fila lateral de una sección, con su ícono; "exit" cierra sesión como en TileCarousel. */
@Composable
private fun SectionSideItem(s: Section, modifier: Modifier, onOpenSection: (Section) -> Unit, onLogout: () -> Unit) {
    // Uses the same web/slug icon rule and the same live slugs as TileCarousel. The click lambda
    // here isn't remembered, so it is rebuilt on each recomposition.
    val icon = if (s.type == "web") webIconFor(s.icon) else iconFor(s.slug)
    SideItem(s.name, icon, s.slug == "tv_live" || s.slug == "live_usa", modifier) { if (s.slug == "exit") onLogout() else onOpenSection(s) }
}

// ╔══════════════════════════════════════════════════════════════════════╗
// ║  HOME — diseño 1: menú lateral con todas las secciones               ║
// ╚══════════════════════════════════════════════════════════════════════╝
@Composable
private fun HomeLayoutOne(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit
) {
    // A 280 dp sidebar holds every tile: it is centred when the tiles fit and scrolls vertically
    // when they don't. The greeting and expiry text fill the remaining width.
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center) {
            // With no split here, index 0 always gets firstFocus, so focus starts on the first
            // tile whatever its slug.
            tiles.forEachIndexed { idx, s ->
                SectionSideItem(s, if (idx == 0) Modifier.focusRequester(firstFocus) else Modifier, onOpenSection, onLogout)
            }
        }
        Spacer(Modifier.width(48.dp))
        Column(Modifier.weight(1f)) {
            Text(welcomeMsg ?: "Bienvenido", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Light)
            if (vence.isNotEmpty()) Text(vence, color = raidRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 20.dp))
        }
    }
}

// ╔══════════════════════════════════════════════════════════════════════╗
// ║  HOME — diseño 5: funciones en el lateral, contenido en carrusel     ║
// ╚══════════════════════════════════════════════════════════════════════╝
@Composable
private fun HomeLayoutFive(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit
) {
    val content = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val functions = tiles.filter { it.slug in FUNCTION_SLUGS }
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(240.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center) {
            // Only function tiles appear in this sidebar; content tiles go to the carousel on the
            // right.
            functions.forEachIndexed { idx, s ->
                // El lateral toma el foco inicial solo si no hay contenido.
                val m = if (idx == 0 && content.isEmpty()) Modifier.focusRequester(firstFocus) else Modifier
                SectionSideItem(s, m, onOpenSection, onLogout)
            }
        }
        Spacer(Modifier.width(36.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            if (welcomeMsg != null) Text(welcomeMsg, color = Color(0xFFC9D2D0), fontSize = 18.sp, modifier = Modifier.padding(bottom = 20.dp))
            // The carousel's first tile gets firstFocus whenever content exists, which is exactly
            // when the sidebar loop above withheld it.
            if (content.isNotEmpty()) TileCarousel(content, firstFocus, onOpenSection, onLogout, big = true)
            if (vence.isNotEmpty()) Text(vence, color = raidRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 20.dp))
        }
    }
}

// Sidebar row with an icon, a label and an optional live tag; highlights while focused.
@Composable
private fun SideItem(label: String, icon: ImageVector, live: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Siempre seleccionable con el D-pad; pintado solo cuando ganó el foco.
    var focused by remember { mutableStateOf(false) }
    // The 20% RaidRed tint appears only while focused; clipping before background gives the tint
    // 10 dp rounded corners.
    val bg = if (focused) RaidRed.copy(alpha = 0.20f) else Color.Transparent
    val shape = RoundedCornerShape(10.dp)
    // The caller's modifier comes first, so a focusRequester passed in attaches to this row's
    // focusable. The outer 3 dp padding sits outside the tint and spaces the rows apart.
    // onFocusChanged precedes focusable() so it observes that node's focus. The last padding
    // insets the content inside the tint.
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(shape).background(bg)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .tvClickable(shape) { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and label share one colour pair: white while focused, muted otherwise.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (focused) Color.White else Color(0xFFB9A9AD))
        Spacer(Modifier.width(12.dp))
        Text(label, color = if (focused) Color.White else Color(0xFFB9A9AD), fontSize = 14.sp, fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
        // The live tag follows the label and stays white-independent, always in LiveGreen.
        if (live) { Spacer(Modifier.width(8.dp)); Text("EN VIVO", color = LiveGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Draws a tile box with an icon and optional EN VIVO and +18 tags, plus an uppercased label below
 * it. The box zooms while focused, and its colours come from the branding.
 */
@Composable
private fun MenuTile(
    label: String,
    icon: ImageVector,
    live: Boolean,
    pin: Boolean = false,
    big: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Springs the scale between 1 and 1.14. For example, a small tile 132 dp wide draws at about
    // 150.5 dp, reaching roughly 9.2 dp into each 20 dp gap of TileCarousel.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.14f else 1f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium),
        label = "tileZoom",
    )
    val shape = RoundedCornerShape(14.dp)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // scale changes only drawing, not layout, so neighbouring tiles don't move, and zIndex 1
        // draws the focused box over its siblings. onFocusChanged sits before clickable, whose
        // focus it observes. The caller's modifier comes first, so its focusRequester targets this
        // clickable.
        Box(
            modifier = modifier
                .zIndex(if (focused) 1f else 0f)
                .scale(scale)
                .size(if (big) 176.dp else 132.dp, if (big) 176.dp else 146.dp)
                .background(ServiceLocator.branding.tileColor, shape)
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) ServiceLocator.branding.outline else Color.White.copy(alpha = 0.14f),
                    shape = shape,
                )
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = ServiceLocator.branding.iconColor,
                modifier = Modifier.size(if (big) 58.dp else 46.dp),
            )
            // Pinned to the top centre, so it can appear alongside the top-right +18 tag without
            // overlapping.
            if (live) {
                Text(
                    "EN VIVO",
                    color = LiveGreen,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                )
            }
            // pin comes from the section's requiresPin and only adds this marker; the click itself
            // is unchanged here.
            if (pin) {
                Text(
                    "+18",
                    color = raidRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 9.dp, end = 10.dp),
                )
            }
        }
        // The label sits outside the scaled Box, so it doesn't zoom. It is uppercased with the ES
        // locale and drawn at 62% alpha unless focused.
        Text(
            label.uppercase(ES),
            color = if (focused) ServiceLocator.branding.textColor else ServiceLocator.branding.textColor.copy(alpha = 0.62f),
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(top = 9.dp),
        )
    }
}
