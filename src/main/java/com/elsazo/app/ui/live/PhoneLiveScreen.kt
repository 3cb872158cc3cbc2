/*
 * Shows live TV on a phone: it loads categories through ChannelsViewModel, picks a channel, asks
 * the repository for its stream URL and EPG, and plays the stream on the shared ExoPlayer that
 * LivePlayback hands out. Across the screen, selection index 0 means the Favorites panel, and
 * index n means vm.categories[n - 1]. The layout depends on the available size. When wider than
 * tall, categories, channels and the player sit side by side; otherwise the player is stacked
 * above the lists. Fullscreen draws a second PlayerPane over everything, forces landscape and
 * offers the picture-mode chooser, while the inline pane shows a placeholder. Back leaves
 * fullscreen first, and otherwise opens an exit confirmation.
 */
package com.elsazo.app.ui.live

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.CastCommand
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.EpgItem
import com.elsazo.app.ui.CastButton
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.components.ExitConfirmOverlay
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.app.ui.player.PauseWhenBackgrounded
import com.elsazo.app.ui.player.liveMediaItem
import com.elsazo.app.ui.player.surfacePlayerView
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.theme.raidText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared HH:mm formatter that uses the device's default locale and time zone.
 */
private val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * A positive t is Unix seconds, so it is multiplied by 1000 for Date. Otherwise the time is cut
 * from the raw text: a raw value ending in "20:30:00" keeps its last 8 characters, then their
 * first 5, giving "20:30". A null raw gives "".
 */
internal fun ts(t: Long, raw: String?): String =
    if (t > 0) hhmm.format(Date(t * 1000)) else raw?.takeLast(8)?.take(5).orEmpty()

/** Horas de la guía (EPG), en segundos Unix; un tiempo 0 (ausente) nunca cuenta como pasado ni actual. */
internal object EpgTime {
    // Current time in whole Unix seconds, the same unit as the EPG timestamps.
    private fun now() = System.currentTimeMillis() / 1000
    // The range is half-open. With start = 1000 and end = 2000, now = 1999 is current but now =
    // 2000 is not.
    fun isCurrent(start: Long, end: Long) = start > 0 && now() in start until end
    // The upper bound is inclusive, so an item whose end equals now already counts as past. This
    // is the same instant at which isCurrent turns false.
    fun isPast(end: Long) = end in 1..now()
    // Thin alias over ts, so EPG rows format times the same way as the rest of the screen.
    fun fmt(t: Long, raw: String? = null) = ts(t, raw)
}

/** Al salir de la pantalla: deja el modo reproductor y, si un canal suena, lo minimiza (mini reproductor). */
private fun disposePlayerEffect() {
    ScreensaverState.leavePlayer()
    LivePlayback.minimize()
}

/** Devuelve la orientación libre (la pantalla completa la fuerza en horizontal). */
private fun restoreOrientation(act: Activity?) {
    // With a null activity nothing happens.
    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}


/**
 * TV en vivo en el móvil:
 *  - apaisado: categorías, canales y reproductor (con acciones y EPG) lado a lado;
 *  - vertical: reproductor arriba con acciones y EPG, y debajo categorías y canales.
 */
@Composable
fun PhoneLiveScreen(section: String?, onBack: () -> Unit) {
    // The key includes the section, so each section gets its own ViewModel instance. A null
    // section shares the "def" key.
    val vm: ChannelsViewModel = viewModel(
        key = "phone_live_${section ?: "def"}",
        factory = viewModelFactory { initializer { ChannelsViewModel(false, section) } },
    )
    // Used both to acquire the player and, when it is an Activity, to change the screen
    // orientation.
    val ctx = LocalContext.current
    val b = ServiceLocator.branding; val accent = b.accent
    val repo = ServiceLocator.repository
    // Acquired once and kept across recompositions. The same instance feeds the inline pane and
    // the fullscreen pane.
    val player = remember { LivePlayback.acquire(ctx) }
    // Pausa el reproductor cuando la app pasa a segundo plano.
    PauseWhenBackgrounded(player)
    // Keyed on Unit, so player mode is entered once when the screen appears. disposePlayerEffect
    // runs only when the screen leaves composition.
    DisposableEffect(Unit) {
        ScreensaverState.enterPlayer()
        onDispose { disposePlayerEffect() }
    }

    // Pantalla completa bajo demanda: fuerza horizontal mientras dura; fuera de ella la orientación queda libre.
    var fullscreen by remember { mutableStateOf(false) }
    // Modo de imagen: se elige solo a pantalla completa; arranca con la preferencia guardada.
    var resize by remember { mutableStateOf(ServiceLocator.playback.resizeMode) }
    // Toggles the fullscreen picture button between the single icon and the row of modes.
    var showAspect by remember { mutableStateOf(false) }
    // Null when the context is not an Activity. Every orientation change below then does nothing.
    val act = ctx as? Activity
    // Keyed on fullscreen. On each toggle, the previous onDispose first restores the free
    // orientation, then the new value is applied. Leaving the screen while in fullscreen also
    // releases the landscape lock.
    DisposableEffect(fullscreen) {
        act?.requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        onDispose { restoreOrientation(act) }
    }
    // Si el vivo ya estaba activo, se retoma su canal.
    var current by remember { mutableStateOf(if (LivePlayback.active) LivePlayback.channel else null) }
    // Si el vivo ya estaba sonando al entrar, la primera carga adopta el stream en curso sin recargarlo.
    var adoptResumePending by remember { mutableStateOf(LivePlayback.active && LivePlayback.channel != null) }
    // Runs once. The player is only switched to full mode when the live stream was already active
    // on arrival.
    LaunchedEffect(Unit) { if (LivePlayback.active) LivePlayback.enterFull() }
    var epg by remember { mutableStateOf<List<EpgItem>>(emptyList()) }  // se vacía al cambiar de canal
    // Error text from the URL lookup. PlayerPane draws it over the video.
    var playErr by remember { mutableStateOf<String?>(null) }
    // IDs de favoritos como estado: se actualizan al marcar o desmarcar un canal.
    var favSet by remember { mutableStateOf(ServiceLocator.favorites.ids()) }

    // Si Favoritos está vacío, abre en la primera categoría. Se evalúa en cada cambio de la lista.
    LaunchedEffect(vm.categories.size) {
        // Only acts while the Favorites panel (index 0) is still selected. For example, with no
        // favorites and 5 categories it switches to index 1, the first real category. It is keyed
        // on the list size only, so favorites changed later do not move the selection.
        if (vm.selected == 0 && favSet.isEmpty() && vm.categories.isNotEmpty()) vm.selected = 1
    }
    // Sin canal actual, elige el primero del panel seleccionado.
    LaunchedEffect(vm.categories.size, vm.selected) {
        // A channel that is already chosen is never replaced when the panel or the category list
        // changes.
        if (current != null) return@LaunchedEffect
        // Favorites are gathered from every category and deduplicated by id, so a channel listed
        // in two categories appears once.
        val list = if (vm.selected == 0) vm.categories.flatMap { it.channels }.distinctBy { it.id }
            .filter { it.id in favSet } else vm.categories.getOrNull(vm.selected - 1)?.channels.orEmpty()
        // With an empty list current stays null. The effect runs again when the list size or the
        // selection changes.
        current = list.firstOrNull() ?: return@LaunchedEffect
    }

    // Al cambiar de canal: resolver la URL y cargar su EPG. Se limpia antes para no mostrar
    // datos del canal anterior.
    LaunchedEffect(current?.id) {
        // Restarts whenever the channel id changes. A null channel does nothing.
        val ch = current ?: return@LaunchedEffect
        playErr = null; epg = emptyList()
        // The flag is consumed on the first run only. Every later channel change resolves and
        // loads a new URL.
        if (adoptResumePending) {
            // El reproductor ya tiene este stream sonando: no recargar.
            adoptResumePending = false
        } else when (val r = repo.playUrl("live", ch.id)) {
            is Outcome.Ok -> { player.setMediaItem(liveMediaItem(r.data)); player.prepare(); player.playWhenReady = true }
            is Outcome.Err -> playErr = r.message
        }
        // Reported after the load attempt whether or not it succeeded. It passes the section, the
        // channel, the panel index and -1.
        LivePlayback.onStarted(section, ch, vm.selected, -1)
        // The EPG is fetched after playback is set up. On an error the list stays empty, and the
        // "no program information" row is shown.
        when (val e = repo.epg(ch.id)) {
            is Outcome.Ok -> epg = e.data
            is Outcome.Err -> {}
        }
    }

    // Opened by back outside fullscreen; cleared by cancel or by a second back.
    var showExit by remember { mutableStateOf(false) }  // confirmación al retroceder

    // Root Box. The fullscreen overlay and the exit overlay are composed after the layout, so they
    // draw on top of it.
    Box(Modifier.fillMaxSize().background(raidBg)) {
        // Loading takes precedence over the error, and the error takes precedence over the
        // content.
        when {
            vm.loading -> Loading()
            // vm::load is passed as the retry action.
            vm.error != null -> ErrorState(vm.error!!, vm::load)
            else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                // Decided by this box's constraints, not by the device orientation setting.
                val landscape = maxWidth > maxHeight
                // Favoritos siempre primero y después las demás categorías.
                val cats = vm.categories
                // Recomputed when favSet is replaced after a favorite toggle, so the Favorites
                // panel updates at once.
                val favChannels = remember(cats, favSet) { cats.flatMap { it.channels }.distinctBy { it.id }.filter { it.id in favSet } }
                // Index 0 is Favorites, followed by the category names in order, matching the
                // meaning of vm.selected.
                val catTitles = remember(cats) { listOf("★ Favoritos") + cats.map { it.category } }
                // An index past the end of the list gives an empty channel list instead of
                // throwing.
                val channels = if (vm.selected == 0) favChannels else cats.getOrNull(vm.selected - 1)?.channels.orEmpty()
                // Falls back to "Canales" when the selected index has no category.
                val panelTitle = if (vm.selected == 0) "★ Favoritos" else cats.getOrNull(vm.selected - 1)?.category ?: "Canales"

                if (landscape) {
                    // ── Apaisado: categorías, canales y reproductor lado a lado. ──
                    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                        // The column weights 0.26, 0.34 and 0.4 add up to the full width.
                        CategoriesPane(catTitles, vm.selected, accent, onBack, Modifier.weight(0.26f).fillMaxHeight()) { vm.selected = it }
                        VDiv()
                        ChannelsPane(panelTitle, channels, current?.id, accent, Modifier.weight(0.34f).fillMaxHeight()) { current = it }
                        VDiv()
                        Column(Modifier.weight(0.4f).fillMaxHeight()) {
                            // controls is false while fullscreen is on, so this inline pane shows
                            // the placeholder and the overlay holds the player view.
                            PlayerPane(player, playErr, controls = !fullscreen, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), fullscreen = false, onFullscreen = { fullscreen = true }, onExit = null, resizeMode = resize)
                            // After a toggle, favSet is reloaded from storage so that the
                            // Favorites panel and the filtering above reflect it.
                            LiveActionsBar(current, accent) { favSet = ServiceLocator.favorites.ids() }
                            // The guide takes whatever height is left under the 16:9 player and
                            // the actions bar.
                            EpgList(current?.title, epg, accent, Modifier.fillMaxWidth().weight(1f))
                        }
                    }
                } else {
                    // ── Vertical: reproductor arriba y, debajo, categorías y canales. ──
                    Column(Modifier.fillMaxSize()) {
                        // A Box, so that the Cast button can be placed over the player's top-right
                        // corner.
                        Box(Modifier.fillMaxWidth()) {
                            PlayerPane(player, playErr, controls = !fullscreen, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), fullscreen = false, onFullscreen = { fullscreen = true }, onExit = null, resizeMode = resize)
                            // Transmitir a una TV (Cast) sobre el vivo actual.
                            CastButton(current?.let { CastCommand("live", it.id, null, null, it.title) }, modifier = Modifier.align(Alignment.TopEnd).padding(10.dp))
                        }
                        // Same favorite refresh as in landscape.
                        LiveActionsBar(current, accent) { favSet = ServiceLocator.favorites.ids() }
                        // The guide is capped at 132 dp here, so the lists below keep most of the
                        // height.
                        EpgList(current?.title, epg, accent, Modifier.fillMaxWidth().heightIn(max = 132.dp))
                        // Horizontal line separating the guide from the category and channel lists
                        // below it.
                        HDiv()
                        // Categorías y canales ocupan el alto restante.
                        Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
                            // Categories take 0.42 and channels 0.58 of the lower row's width.
                            CategoriesPane(catTitles, vm.selected, accent, onBack, Modifier.weight(0.42f).fillMaxHeight()) { vm.selected = it }
                            VDiv()
                            ChannelsPane(panelTitle, channels, current?.id, accent, Modifier.weight(0.58f).fillMaxHeight()) { current = it }
                        }
                    }
                }
            }
        }

        // ── Pantalla completa: el mismo reproductor cubre toda la app; atrás sale de pantalla completa. ──
        if (fullscreen) BackHandler { fullscreen = false }
        // This overlay is drawn after the layout inside the same root Box, so it covers the whole
        // app.
        if (fullscreen) Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Gets onExit and no onFullscreen, so the player's fullscreen button only leaves
            // fullscreen.
            PlayerPane(player, playErr, controls = true, modifier = Modifier.fillMaxSize(),
                fullscreen = true, onFullscreen = null, onExit = { fullscreen = false }, resizeMode = resize)
            // Botón de imagen arriba a la derecha: pastilla con los modos de imagen (el activo resaltado).
            Box(Modifier.align(Alignment.TopEnd).padding(14.dp)) {
                // Collapsed state: a single translucent button that opens the list of modes.
                if (!showAspect) {
                    Box(
                        Modifier.clip(RoundedCornerShape(10.dp))
                            .background(Color(0x99000000))
                            .clickable { showAspect = true }
                            .padding(9.dp),
                    ) {
                        // AspectRatio icon in white on the translucent pill.
                        Icon(Icons.Filled.AspectRatio, contentDescription = "Ajustar imagen",
                            modifier = Modifier.size(24.dp), tint = Color.White)
                    }
                } else {
                    // Expanded state: one chip per entry in RESIZE_LABELS.
                    Row(
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(Color(0xE6000000))
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The list index is the stored mode number. Picking a chip updates the
                        // local state and the saved preference, then collapses the row. The pane's
                        // update block applies the new mode to the view.
                        PlaybackPrefs.RESIZE_LABELS.forEachIndexed { i, label ->
                            val sel = i == resize
                            Box(
                                Modifier.clip(RoundedCornerShape(9.dp))
                                    .background(if (sel) raidRed else Color.White.copy(alpha = 0.12f))
                                    .clickable { resize = i; ServiceLocator.playback.resizeMode = i; showAspect = false }
                                    .padding(horizontal = 16.dp, vertical = 9.dp),
                            ) {
                                // The active mode is shown in bold on a red chip.
                                Text(label, color = Color.White, fontSize = 13.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                }
            }
        }
        // Atrás pide confirmación antes de salir.
        BackHandler(enabled = !fullscreen && !showExit) { showExit = true }
        // The exit overlay stays on top until it is cancelled, or until onBack leaves the screen.
        if (showExit) {
            // Composed after the earlier handler. When both are enabled, Compose gives back to the
            // most recently added one.
            BackHandler { showExit = false }   // con la confirmación abierta, el atrás cierra el diálogo (no la app)
            // Leaving calls onBack directly; cancelling only hides the overlay.
            ExitConfirmOverlay(
                onCancel = { showExit = false },
                onExit = onBack,
                message = "¿Salir de TV en vivo?",
            )
        }
    }
}

/** Panel de categorías. */
@Composable
private fun CategoriesPane(
    names: List<String>, selected: Int, accent: Color, onBack: () -> Unit, modifier: Modifier, onPick: (Int) -> Unit
) {
    // Translucent dark column. The back row comes first, then one row per title.
    LazyColumn(modifier = modifier.background(Color.Black.copy(alpha = 0.25f))) {
        // Non-scrolling entry at the top of the list that calls onBack.
        item { categoryBackItem(onBack) }
        // The row index is passed to onPick as is, so it lines up with vm.selected.
        items(names.size) { i -> categoryItem(names, i, selected, accent, onPick) }
    }
}

/**
 * Back row at the top of the categories list. The icon has no content description because the
 * "Volver" label beside it names the action.
 */
@Composable
private fun categoryBackItem(onBack: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onBack).padding(horizontal = 12.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Volver", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * One category row. It is highlighted with the accent color when its index matches the selected
 * one.
 */
@Composable
private fun categoryItem(names: List<String>, i: Int, selected: Int, accent: Color, onPick: (Int) -> Unit) {
    // Row highlight depends on whether its index matches the selected one.
    val sel = i == selected
    Text(
        names[i],
        color = if (sel) Color.White else raidText,
        fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
        maxLines = 2, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth()
            .background(if (sel) accent.copy(alpha = 0.22f) else Color.Transparent)
            .clickable { onPick(i) }
            .padding(horizontal = 12.dp, vertical = 11.dp),
    )
}

/** Panel de canales. */
@Composable
private fun ChannelsPane(
    title: String, channels: List<Channel>, currentId: Int?, accent: Color, modifier: Modifier, onPick: (Channel) -> Unit
) {
    // A header line sits above a list that takes the remaining height.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header shows the panel title and the channel count, clipped to one line.
        Text(
            "$title · ${channels.size} canales",
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        )
        // fillMaxSize here fills only what the header leaves inside the column.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are built by index so that each one can compare its channel with the current
            // id.
            items(channels.size) { i -> channelItem(channels, i, currentId, onPick) }
        }
    }
}

/**
 * Either hosts a player view bound to the shared ExoPlayer or shows a placeholder, with any error
 * text centred on top. resizeMode is the stored index that PlaybackPrefs.resizeExo converts.
 */
@Composable
private fun PlayerPane(
    player: ExoPlayer,
    error: String?,
    controls: Boolean,
    modifier: Modifier,
    fullscreen: Boolean,
    onFullscreen: ((Boolean) -> Unit)?,
    onExit: (() -> Unit)?,
    resizeMode: Int = 0,
    onTap: (() -> Unit)? = null,
) {
    // The Box is clickable only when an onTap callback is given.
    Box(
        modifier
            .background(Color.Black)
            .let { if (onTap != null) it.clickable(onClick = onTap) else it },
        contentAlignment = Alignment.Center,
    ) {
        // Without controls (the inline pane while fullscreen is on) no view is created here, so this
        // pane never attaches the player and shows a placeholder instead.
        if (controls) {
            // factory runs once per view, so the controller flag, the player and the button
            // listeners are fixed when the view is created. Only the resize mode is applied again
            // by update.
            AndroidView(
                factory = { c ->
                    surfacePlayerView(c).apply {
                        // useController is always true here, since this branch only runs when
                        // controls is true.
                        useController = controls
                        this.player = player
                        // The initial picture mode is set when the view is created.
                        this.resizeMode = PlaybackPrefs.resizeExo(resizeMode)
                        // The fullscreen button gets a listener only when a callback is given; in
                        // fullscreen it shows the exit state and leaves it.
                        setFullscreenButtonState(fullscreen)
                        // The entering callback receives the button's fullscreen state.
                        onFullscreen?.let { cb ->
                            setFullscreenButtonClickListener { isFull -> cb(isFull) }
                        }
                        // The exit callback ignores the button's state and only closes the
                        // overlay. If both callbacks are passed, this listener is the one that
                        // stays set.
                        onExit?.let { cb -> setFullscreenButtonClickListener { cb() } }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { pv -> pv.resizeMode = PlaybackPrefs.resizeExo(resizeMode) },
                onRelease = { pv -> pv.player = null },
            )
        } else {
            // Shown in the inline pane while the fullscreen overlay owns the video.
            Text(
                "Reproduciendo en pantalla completa",
                color = raidMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(12.dp),
            )
        }
        // Drawn after the video, centred over it.
        error?.let {
            Text(
                it,
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}

/**
 * One channel row. It is highlighted when its id equals currentId; a null currentId highlights
 * none.
 */
@Composable
private fun channelItem(channels: List<Channel>, i: Int, currentId: Int?, onPick: (Channel) -> Unit) {
    // Channel shown in this row.
    val ch = channels[i]
    // The row is selected when its channel id matches the current one.
    val sel = ch.id == currentId
    Row(
        Modifier.fillMaxWidth()
            .background(if (sel) Color.White.copy(alpha = 0.14f) else Color.Transparent)
            .clickable { onPick(ch) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sin logo tampoco hay separador: el nombre empieza al borde.
        if (!ch.logo.isNullOrBlank()) {
            // The logo is shown in a fixed 40×26 dp box and fitted inside it.
            AsyncImage(ch.logo, null, Modifier.size(40.dp, 26.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(10.dp))
        }
        Text(ch.title, color = if (sel) Color.White else raidText, fontSize = 13.sp,
            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One-pixel-wide vertical line used between the side-by-side panes.
 */
@Composable
private fun VDiv() = Box(Modifier.fillMaxHeight().width(1.dp).background(Color.White.copy(alpha = 0.08f)))

/**
 * Lists the guide under a bold channel title. The program on air is highlighted, and programs that
 * have ended are tagged "VOD".
 */
@Composable
private fun EpgList(channelTitle: String?, epg: List<EpgItem>, accent: Color, modifier: Modifier) =
    LazyColumn(modifier.background(Color.Black.copy(alpha = 0.2f)).padding(horizontal = 12.dp)) {
        // The title row is always first; a null title shows as empty text.
        item {
            Text(
                channelTitle.orEmpty(),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }
        // An empty list shows a single notice instead of program rows.
        if (epg.isEmpty()) {
            item {
                Text(
                    "Sin información de programa",
                    color = raidMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
        } else {
            // Each row reads the clock when it is composed, so highlights change only on
            // recomposition.
            itemsIndexed(epg) { _, e ->
                val cur = EpgTime.isCurrent(e.startTs, e.endTs)
                // A program is marked ended only once its end time has passed and it is not the
                // one on air.
                val ended = EpgTime.isPast(e.endTs) && !cur
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (cur) accent.copy(alpha = 0.18f) else Color.Transparent)
                        .padding(vertical = 6.dp, horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 52 dp column keeps the program titles aligned.
                    Column(Modifier.width(52.dp)) {
                        // When startTs is 0, the time is cut from the raw start text instead.
                        Text(EpgTime.fmt(e.startTs, e.start), color = if (cur) accent else raidMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        if (ended) {
                            Text("VOD", color = raidRed, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                    Text(
                        e.title.orEmpty(),
                        color = if (cur) Color.White else raidText,
                        fontWeight = if (cur) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }

/**
 * One-pixel-high horizontal line, used under the guide in portrait.
 */
@Composable
private fun HDiv() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha=0.08f)))

/** Favoritos + título del canal. */
@Composable
private fun LiveActionsBar(current: Channel?, accent: Color, onFavChanged: () -> Unit = {}) {
    // With no channel, nothing is drawn.
    current ?: return
    // Keyed on the channel id, so the favorite state is read again when the channel changes.
    val isFav = remember(current.id) { mutableStateOf(ServiceLocator.favorites.isFav(current.id)) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Botón Favoritos con icono + texto
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(if (isFav.value) accent.copy(alpha = .22f) else Color.White.copy(alpha = .10f))
                .clickable {
                    // The state is read back after toggling instead of negating the old value, so
                    // the button matches what was stored.
                    ServiceLocator.favorites.toggle(current.id)
                    isFav.value = ServiceLocator.favorites.isFav(current.id)
                    // Lets the screen reload favSet, which rebuilds the Favorites panel.
                    onFavChanged()
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Icon(
                if (isFav.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFav.value) "Quitar de favoritos" else "Agregar a favoritos",
                tint = if (isFav.value) accent else Color.White,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(7.dp))
            Text(if (isFav.value) "En favoritos" else "Favorito", color = Color.White, fontSize = 13.sp)
        }

        // Takes the free width so that the channel title sits at the right edge.
        Spacer(Modifier.weight(1f))

        // Título del canal a la derecha
        Text(
            current.title ?: "",
            color = Color.White.copy(alpha = .55f),
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
