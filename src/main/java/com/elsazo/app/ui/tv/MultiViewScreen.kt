/*
 * Shows a TV grid of up to nine live channels. Each cell has its own ExoPlayer, and only the
 * player of the focused cell has its volume up. D-pad keys move a focused index through the grid,
 * and OK opens a picker overlay for that cell. A picked channel goes through onChannelPicked to
 * assignChannel, which asks the repository for a play URL in a coroutine and then starts that
 * cell's player; clearing a cell stops its player instead. Those top-level functions share state
 * with the screen by taking its remembered snapshot lists and its focused/picker MutableState
 * holders. The picker lists categories first, then the channels of the chosen category.
 */
package com.elsazo.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.LiveCategory
import com.elsazo.app.ui.player.PauseWhenBackgrounded
import com.elsazo.app.ui.player.liveMediaItem
import com.elsazo.app.ui.player.livePlayerView
import com.elsazo.app.ui.player.newExoPlayer
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns every piece of multiview state and all ExoPlayer instances; onBack runs only when Back is
 * pressed while no picker is open.
 */
@Composable
fun MultiViewScreen(onBack: () -> Unit) {
    val ctx  = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = ServiceLocator.branding.accent
    // Cuántas celdas (1–9) y grilla casi cuadrada.
    val max  = ServiceLocator.branding.multiviewMax.coerceIn(1, 9)
    // Column count is the ceiling of the square root of max, so the grid is close to square: max 5
    // gives ceil(2.236) = 3 columns, max 9 gives 3, max 2 gives 2.
    val cols = kotlin.math.ceil(kotlin.math.sqrt(max.toDouble())).toInt().coerceAtLeast(1)
    // Rows are just enough to hold max cells: max 5 with 3 columns gives ceil(5/3) = 2 rows,
    // leaving one empty position in the last row.
    val rows = kotlin.math.ceil(max.toDouble() / cols).toInt().coerceAtLeast(1)

    // Una instancia de ExoPlayer por celda, creadas una sola vez y reutilizadas.
    val resize = remember { PlaybackPrefs.resizeExo(ServiceLocator.playback.resizeMode) }
    // The players list is keyed on max, so a new max builds a new list; cell index i always plays
    // through players[i].
    val players = remember(max) {
        List(max) {
            newExoPlayer(ctx, ServiceLocator.branding.playbackAgent)
        }
    }
    // Pausar al minimizar y liberar los ExoPlayer al salir para no filtrar recursos.
    players.forEach { PauseWhenBackgrounded(it) }
    // The dispose lambda captures the players list that existed when the effect started, so a
    // change of max releases the old players. Each release sits in its own runCatching, so one
    // failure does not skip the rest.
    DisposableEffect(max) { onDispose { players.forEach { runCatching { it.release() } } } }

    // Holds one entry per cell, indexed like players; null marks an empty cell that shows the
    // "Elegir canal" placeholder.
    val slots   = remember(max) { mutableStateListOf<Channel?>().apply { repeat(max) { add(null) } } }
    // Becomes true from the moment a channel is assigned until its play URL request finishes,
    // successful or not.
    val loadingSlot = remember(max) { mutableStateListOf<Boolean>().apply { repeat(max) { add(false) } } }
    // Kept as a MutableState object, not only a delegate, so assignChannel can read the current
    // focus when a load finishes later.
    val focusedState = remember { mutableStateOf(0) }; var focused by focusedState     // celda en foco (dueña del audio)
    // A null value means the picker is closed; a non-null value is the cell index that will
    // receive the picked channel.
    val pickerState = remember { mutableStateOf<Int?>(null) }; var picker by pickerState  // celda que recibirá el canal
    val rootFocus   = remember { FocusRequester() }
    val pickerFocus = remember { FocusRequester() }

    // Lista para el selector, traída del repositorio.
    var cats by remember { mutableStateOf<List<LiveCategory>>(emptyList()) }
    var loadingCats by remember { mutableStateOf(true) }
    // Loads the category list once per entry into composition. On Err, cats stays empty, so the
    // picker shows its "no channels" message instead of a list.
    LaunchedEffect(Unit) {
        when (val r = ServiceLocator.repository.live("all")) {
            is Outcome.Ok -> { cats = r.data; loadingCats = false }
            is Outcome.Err -> loadingCats = false
        }
    }

    // Audio: solo la celda enfocada suena.
    LaunchedEffect(focused) {
        // Re-runs on every focus move and sets all volumes. Moving focus to cell 2 sets players[2]
        // to 1f and every other player to 0f.
        players.forEachIndexed { i, p -> runCatching { p.volume = if (i == focused) 1f else 0f } }
    }

    // Foco de mando: al cerrar el selector vuelve a la grilla; al abrirlo entra al selector.
    LaunchedEffect(picker) {
        // The short delay lets the overlay or the grid compose before focus is requested.
        // runCatching absorbs the exception requestFocus throws when its requester is not yet
        // attached.
        delay(60)
        runCatching { if (picker == null) rootFocus.requestFocus() else pickerFocus.requestFocus() }
    }

    // Atrás sale de la vista cuando el selector de canal está cerrado.
    BackHandler(enabled = picker == null) { onBack() }

    // The root Box holds the real focus while the grid is shown, and grid navigation is just
    // arithmetic on the focused index.
    Box(
        Modifier
            .fillMaxSize()
            .background(raidBg)
            .onPreviewKeyEvent { e ->
                if (picker != null || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Arrow keys return true even when they cannot move, so focus never escapes the
                // root Box. Example with cols 3 and max 5: from cell 4, Right fails because 5 < 5
                // is false; from cell 2, Down fails because 2 + 3 = 5 is not below 5; from cell 1,
                // Down moves to 4.
                when (e.key) {
                    // Left is allowed unless the cell is in the first column, where focused % cols
                    // is 0.
                    Key.DirectionLeft  -> { if (focused % cols > 0) focused--; true }
                    Key.DirectionRight -> { if (focused % cols < cols - 1 && focused + 1 < max) focused++; true }
                    Key.DirectionUp    -> { if (focused >= cols) focused -= cols; true }
                    Key.DirectionDown  -> { if (focused / cols < rows - 1 && focused + cols < max) focused += cols; true }
                    // OK opens the picker bound to the cell that has focus at that moment.
                    Key.DirectionCenter, Key.Enter -> { picker = focused; true }
                    else -> false
                }
            }
            .focusRequester(rootFocus)
            .focusable()
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
            // Cabecera compacta que libera casi todo el alto para las celdas.
            Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Tv, null, Modifier.size(20.dp), accent)
                Spacer(Modifier.width(9.dp))
                Text("Multiview", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("Muévete con el control · OK elige canal · solo suena el canal enfocado",
                     color = raidMuted, fontSize = 11.sp)
            }

            // Grilla dinámica: filas×columnas calculadas con weight (llena todo el alto de pantalla).
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row gets weight 1f, so all rows share the remaining height equally.
                for (r in 0 until rows) {
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (c in 0 until cols) {
                            // Cell indices run row by row, which matches the index arithmetic used
                            // by the key handler.
                            val i = r * cols + c
                            // Última fila incompleta: la celda queda vacía con peso (mantiene el alineado).
                            if (i >= max) { Spacer(Modifier.weight(1f)); continue }
                            val focusedCell = i == focused
                            // Reading slots[i] here makes this cell recompose when its channel is
                            // assigned or cleared.
                            val ch = slots[i]
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color.Black)
                                    .border(if (focusedCell) 3.dp else 1.dp,
                                            if (focusedCell) accent else Color(0xFF1E2A25),
                                            RoundedCornerShape(10.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (ch != null) {
                                    // The factory runs each time the cell starts showing a channel
                                    // and binds the view to that cell's existing player. The view
                                    // has no controller and cannot take focus, so D-pad events
                                    // keep going to the root Box.
                                    AndroidView(
                                        factory = { c2 ->
                                            livePlayerView(c2).apply {
                                                player = players[i]
                                                useController = false
                                                isFocusable = false
                                                isFocusableInTouchMode = false
                                                resizeMode = resize
                                            }
                                        },
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    // Muestra "Cargando" mientras el canal conecta.
                                    if (loadingSlot[i]) {
                                        // Drawn over the video while the play URL is still being
                                        // fetched for this cell.
                                        Text("Cargando…", color = Color.White, fontSize = 12.sp)
                                    }
                                    // Pie: logo + nombre + indicador de audio.
                                    Row(
                                        Modifier
                                            .align(Alignment.BottomStart)
                                            .fillMaxWidth()
                                            .background(Color(0xCC000000))
                                            .padding(horizontal = 8.dp, vertical = 5.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The logo image and its spacer appear only when a
                                        // non-blank logo is given.
                                        if (!ch.logo.isNullOrBlank()) {
                                            AsyncImage(model = ch.logo, contentDescription = null,
                                                modifier = Modifier.size(20.dp))
                                            Spacer(Modifier.width(7.dp))
                                        }
                                        Text(ch.title, color = Color.White, fontSize = 12.sp,
                                            modifier = Modifier.weight(1f), maxLines = 1)
                                        Spacer(Modifier.width(7.dp))
                                        // Follows the same rule as the volume effect: only the
                                        // focused cell shows the speaker-on icon.
                                        Icon(if (focusedCell) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                                             null, Modifier.size(16.dp), if (focusedCell) accent else raidMuted)
                                    }
                                } else {
                                    // Shown for an empty cell; it turns to the accent colour when
                                    // focused, to show that OK will open the picker.
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(Icons.Filled.Add, null, Modifier.size(32.dp),
                                             if (focusedCell) accent else raidMuted)
                                        Spacer(Modifier.size(6.dp))
                                        Text("Elegir canal", color = if (focusedCell) Color.White else raidMuted,
                                             fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── Selector de canal (overlay) ──
        picker?.let { slot ->
            ChannelPicker(
                cats,
                loadingCats,
                accent,
                pickerFocus,
                // Canal elegido: se asigna a la celda, se cierra el selector y arranca el reproductor.
                { ch -> onChannelPicked(slot, slots, players, loadingSlot, scope, focusedState, pickerState, ch) },
                // Vaciar la celda y detener su reproductor.
                { onSlotCleared(slot, slots, players, loadingSlot, scope, focusedState, pickerState) },
                { picker = null },
            )
        }
    }
}

/** Assign `ch` to [slot] (loads & plays it) or clear the slot when null. */
private fun assignChannel(
    slots: SnapshotStateList<Channel?>,
    players: List<ExoPlayer>,
    loadingSlot: SnapshotStateList<Boolean>,
    scope: CoroutineScope,
    focused: MutableState<Int>,
    slot: Int,
    ch: Channel?,
) {
    // The channel is stored before any loading starts, so the cell switches to its video view and
    // caption at once.
    slots[slot] = ch
    val p = players[slot]
    // A null channel clears the cell: the loading flag goes off and the player stops and drops its
    // media items, with any exception swallowed.
    if (ch == null) {
        loadingSlot[slot] = false
        runCatching { p.stop(); p.clearMediaItems() }
        return
    }
    loadingSlot[slot] = true
    // Runs on the screen's composition scope, so the request is cancelled if the screen leaves
    // composition.
    scope.launch {
        when (val r = ServiceLocator.repository.playUrl("live", ch.id, null)) {
            is Outcome.Ok -> runCatching {
                p.setMediaItem(liveMediaItem(r.data))
                p.prepare(); p.playWhenReady = true
                // Reads the focus at the moment the URL arrives, so a cell that lost focus during
                // loading starts muted.
                p.volume = if (slot == focused.value) 1f else 0f
            }
            is Outcome.Err -> Unit
        }
        // Cleared after both Ok and Err; on Err the player is left untouched.
        loadingSlot[slot] = false
    }
}

/**
 * Writing null to picker closes the overlay, which makes the picker effect return focus to the
 * grid.
 */
private fun onChannelPicked(
    slot: Int,
    slots: SnapshotStateList<Channel?>,
    players: List<ExoPlayer>,
    loadingSlot: SnapshotStateList<Boolean>,
    scope: CoroutineScope,
    focused: MutableState<Int>,
    picker: MutableState<Int?>,
    ch: Channel,
) { assignChannel(slots, players, loadingSlot, scope, focused, slot, ch); picker.value = null }

/**
 * Empties the cell whatever it held and closes the picker the same way a pick does.
 */
private fun onSlotCleared(
    slot: Int,
    slots: SnapshotStateList<Channel?>,
    players: List<ExoPlayer>,
    loadingSlot: SnapshotStateList<Boolean>,
    scope: CoroutineScope,
    focused: MutableState<Int>,
    picker: MutableState<Int?>,
) { assignChannel(slots, players, loadingSlot, scope, focused, slot, null); picker.value = null }

/**
 * Two-level picker: selectedCat null shows the categories, and a chosen category shows its
 * channels. It only reports choices through the callbacks and never touches the players.
 */
@Composable
private fun ChannelPicker(
    cats: List<LiveCategory>,
    loading: Boolean,
    accent: Color,
    firstFocus: FocusRequester,
    onPick: (Channel) -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
) {
    // Path elegido (null = mostrando categorías; ≠ null = mostrando canales de esa categoría)
    var selectedCat by remember { mutableStateOf<LiveCategory?>(null) }
    // Attached only to the first channel row, so entering a category moves focus to its first
    // channel.
    val chFocus = remember { FocusRequester() }

    // BackHandler: interceptar Atrás
    BackHandler {
        // While the picker is open, the screen's own BackHandler is disabled, so this one handles
        // Back: it steps from channels back to categories, then closes the picker.
        if (selectedCat != null) selectedCat = null
        else onClose()
    }

    // Focus autofocus en primer item al cargar o al cambiar de vista
    val currentCat = selectedCat
    // Keyed on the current category, so focus moves again each time the view switches between
    // categories and channels.
    LaunchedEffect(currentCat) {
        // Pequeño delay antes de pedir el foco
        delay(60)
        runCatching {
            // firstFocus is attached to the first category row, so it is requested only in the
            // categories view.
            if (selectedCat == null) firstFocus.requestFocus()
            else chFocus.requestFocus()
        }
    }

    // Dims the whole grid behind a centred panel.
    Box(
        Modifier.fillMaxSize().background(Color(0xE6000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.62f)
                .fillMaxHeight(0.90f)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0E1413))
                .padding(18.dp),
        ) {
            // ── Cabecera ────────────────────────────────────────────────────
            Row(
                Modifier.padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Shows the category name inside a category; "Elegir canal" appears only if the
                // safe call on the category yields null.
                val headerTitle = if (selectedCat == null) "Elegir categoría"
                                  else selectedCat?.category ?: "Elegir canal"
                Text(
                    headerTitle,
                    Modifier.weight(1f),
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Clears the cell that the picker was opened for, wherever the picker is in its
                // two views.
                PickerButton("Quitar canal", Icons.Filled.Close) { onClear() }
                Spacer(Modifier.width(8.dp))
                PickerButton("Cerrar", null) { onClose() }
            }
            // Breadcrumb / instrucción contextual
            val instruction = if (selectedCat == null) {
                "Elige una categoría · OK para entrar"
            } else {
                "OK elige el canal · Atrás regresa a categorías"
            }
            Text(
                instruction,
                Modifier.padding(bottom = 10.dp),
                color = RaidMuted, fontSize = 11.sp
            )

            // Loading comes first and the empty list second, so an empty result is reported only
            // after the load has finished.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Cargando…", color = RaidMuted, fontSize = 14.sp)
                }
                cats.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No hay canales disponibles.", color = RaidMuted, fontSize = 14.sp)
                }
                selectedCat == null -> {
                    // Vista de categorías
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // LazyColumn keys must be unique, so category names must be distinct
                        // within cats.
                        itemsIndexed(cats, key = { _, c -> "cat_${c.category}" }) { index, cat ->
                            CategoryItem(
                                index = index,
                                category = cat,
                                firstFocus = firstFocus,
                                accent = accent,
                                onSelect = { selectedCat = cat },
                            )
                        }
                    }
                }
                else -> {
                    // Vista de canales de la categoría seleccionada
                    val chans = selectedCat?.channels ?: emptyList()
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Keys come from channel ids, so ids must be unique within one category.
                        itemsIndexed(chans, key = { _, c -> "ch_${c.id}" }) { index, ch ->
                            ChannelItem(
                                index = index,
                                channel = ch,
                                chFocus = chFocus,
                                accent = accent,
                                onPick = onPick,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryItem(
    index: Int,
    category: LiveCategory,
    firstFocus: FocusRequester,
    accent: Color,
    onSelect: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val catName = category.category
    // A category whose channel list is null or empty counts as 0 and shows a chevron instead of a
    // count.
    val channelCount = category.channels?.size ?: 0
    val countLabel = if (channelCount > 0) "$channelCount canales" else ""

    // Only the row at index 0 gets firstFocus, which is the row the picker focuses first.
    // clickable makes every row focusable and lets OK select it.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (focused) accent.copy(alpha = 0.18f) else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .then(
                if (index == 0) Modifier.focusRequester(firstFocus)
                else Modifier
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onSelect() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indicador lateral focus
        Box(
            Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (focused) accent else Color.Transparent)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            catName,
            Modifier.weight(1f),
            color = if (focused) Color.White else Color(0xFFCCCCDD),
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal
        )
        if (countLabel.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(countLabel, color = RaidMuted, fontSize = 11.sp)
        } else {
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = "Entrar",
                tint = if (focused) accent else RaidMuted,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

@Composable
private fun ChannelItem(
    index: Int,
    channel: Channel,
    chFocus: FocusRequester,
    accent: Color,
    onPick: (Channel) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }

    // Mirrors CategoryItem; the index-0 row carries chFocus, and pressing a row hands its channel
    // straight to onPick.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (focused) accent.copy(alpha = 0.18f) else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .then(
                if (index == 0) Modifier.focusRequester(chFocus)
                else Modifier
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onPick(channel) }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indicador lateral focus
        Box(
            Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (focused) accent else Color.Transparent)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            channel.title,
            Modifier.weight(1f),
            color = if (focused) Color.White else Color(0xFFCCCCDD),
            fontSize = 12.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Header button whose background gets lighter while it holds focus; the icon is optional.
 */
@Composable
private fun PickerButton(label: String, icon: ImageVector?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.clip(RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .background(if (focused) Color(0xFF26332E) else Color(0xFF1A2320))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, Modifier.size(15.dp), tint = raidMuted)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

// A focusable row that tints its background when focused and runs onClick when pressed.
@Composable
private fun PickRow(
    modifier: Modifier = Modifier,
    accent: Color,
    onClick: () -> Unit,
    content: @Composable RowScope.(isFocused: Boolean) -> Unit
) {
    // Local focus flag set by onFocusChanged; it drives the tint and is passed to the content
    // lambda.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) accent.copy(alpha = 0.28f) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = { onClick() })
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content receives the focus flag so callers can restyle their children in step with
        // the row tint.
        content(focused)
    }
}
