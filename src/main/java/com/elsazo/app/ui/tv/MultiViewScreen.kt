package com.elsazo.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.LiveCategory
import com.elsazo.app.ui.player.PauseWhenBackgrounded
import com.elsazo.app.ui.player.livePlayerView
import com.elsazo.app.ui.player.newExoPlayer
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MultiViewScreen(onBack: () -> Unit) {
    val ctx  = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = ServiceLocator.branding.accent
    // Cuántas celdas (1–9) y grilla casi cuadrada.
    val max  = ServiceLocator.branding.multiviewMax.coerceIn(1, 9)
    // Near-square grid: cols is the ceiling of sqrt(max) and rows is just enough to hold max. For
    // example, max 5 gives 3 columns and 2 rows, max 9 gives 3×3, and max 1 gives 1×1.
    val cols = kotlin.math.ceil(kotlin.math.sqrt(max.toDouble())).toInt().coerceAtLeast(1)
    val rows = kotlin.math.ceil(max.toDouble() / cols).toInt().coerceAtLeast(1)

    // Una instancia de ExoPlayer por celda, creadas una sola vez y reutilizadas.
    val resize = remember { PlaybackPrefs.resizeExo(ServiceLocator.playback.resizeMode) }
    // One player per cell, indexed like slots and loadingSlot. If max changes, a new list is built
    // and the old one is released by the effect below.
    val players = remember(max) {
        List(max) {
            newExoPlayer(ctx, ServiceLocator.branding.playbackAgent)
        }
    }
    // Pausar al minimizar y liberar los ExoPlayer al salir para no filtrar recursos.
    players.forEach { PauseWhenBackgrounded(it) }
    // Keyed on max, so players are released both on leaving and when the list is rebuilt. Each
    // release is wrapped so one failure does not skip the rest.
    DisposableEffect(max) { onDispose { players.forEach { runCatching { it.release() } } } }

    // Sized to max and keyed on max, so index i always lines up with players[i].
    val slots   = remember(max) { mutableStateListOf<Channel?>().apply { repeat(max) { add(null) } } }
    val loadingSlot = remember(max) { mutableStateListOf<Boolean>().apply { repeat(max) { add(false) } } }
    var focused  by remember { mutableStateOf(0) }     // celda en foco (dueña del audio)
    var picker by remember { mutableStateOf<Int?>(null) }  // celda que recibirá el canal
    val rootFocus   = remember { FocusRequester() }
    val pickerFocus = remember { FocusRequester() }

    // Lista para el selector, traída del repositorio.
    var cats by remember { mutableStateOf<List<LiveCategory>>(emptyList()) }
    var loadingCats by remember { mutableStateOf(true) }
    // On error the category list stays empty, but loading still ends so the picker does not wait
    // forever.
    LaunchedEffect(Unit) {
        when (val r = ServiceLocator.repository.live("all")) {
            is Outcome.Ok -> { cats = r.data; loadingCats = false }
            is Outcome.Err -> loadingCats = false
        }
    }

    // Audio: solo la celda enfocada suena.
    LaunchedEffect(focused) {
        // Recomputed whenever the focused cell changes, so only one player is audible at a time.
        players.forEachIndexed { i, p -> runCatching { p.volume = if (i == focused) 1f else 0f } }
    }

    // Foco de mando: al cerrar el selector vuelve a la grilla; al abrirlo entra al selector.
    LaunchedEffect(picker) {
        // The short wait lets the overlay be composed or removed before focus moves. requestFocus
        // fails on a requester that is not attached yet, which is why it is wrapped.
        delay(60)
        runCatching { if (picker == null) rootFocus.requestFocus() else pickerFocus.requestFocus() }
    }

    // Atrás sale de la vista cuando el selector de canal está cerrado.
    BackHandler(enabled = picker == null) { onBack() }

    Box(
        Modifier
            .fillMaxSize()
            .background(raidBg)
            .onPreviewKeyEvent { e ->
                if (picker != null || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Arrow keys are always consumed, even at an edge, so focus never leaves the grid.
                // Cells are row-major, so column is focused % cols and row is focused / cols.
                when (e.key) {
                    Key.DirectionLeft  -> { if (focused % cols > 0) focused--; true }
                    // Stops at the row end and also before an empty slot in an incomplete last
                    // row.
                    Key.DirectionRight -> { if (focused % cols < cols - 1 && focused + 1 < max) focused++; true }
                    Key.DirectionUp    -> { if (focused >= cols) focused -= cols; true }
                    // Moving down must also land on a real cell. With max 5 and 3 columns, down
                    // from cell 2 would reach 5 and is ignored.
                    Key.DirectionDown  -> { if (focused / cols < rows - 1 && focused + cols < max) focused += cols; true }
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
                for (r in 0 until rows) {
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (c in 0 until cols) {
                            // Row-major index. With 3 columns, row 1 column 2 is cell 5.
                            val i = r * cols + c
                            // Última fila incompleta: la celda queda vacía con peso (mantiene el alineado).
                            if (i >= max) { Spacer(Modifier.weight(1f)); continue }
                            val focusedCell = i == focused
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
                                    // The factory runs once per view, so the player is bound to
                                    // cell i when the view is created and is not rebound on
                                    // recomposition.
                                    AndroidView(
                                        factory = { c2 ->
                                            livePlayerView(c2).apply {
                                                player = players[i]
                                                useController = false
                                                // The view must not take focus, or D-pad keys would
                                                // stop reaching the root Box handler.
                                                isFocusable = false
                                                isFocusableInTouchMode = false
                                                resizeMode = resize
                                            }
                                        },
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    // Muestra "Cargando" mientras el canal conecta.
                                    if (loadingSlot[i]) {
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
                                        if (!ch.logo.isNullOrBlank()) {
                                            AsyncImage(model = ch.logo, contentDescription = null,
                                                modifier = Modifier.size(20.dp))
                                            Spacer(Modifier.width(7.dp))
                                        }
                                        Text(ch.title, color = Color.White, fontSize = 12.sp,
                                            modifier = Modifier.weight(1f), maxLines = 1)
                                        Spacer(Modifier.width(7.dp))
                                        Icon(if (focusedCell) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                                             null, Modifier.size(16.dp), if (focusedCell) accent else raidMuted)
                                    }
                                } else {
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
                { ch ->
                    slots[slot] = ch
                    loadingSlot[slot] = true
                    picker = null
                    // Volume is set from the focused cell at the moment of choosing, because the
                    // volume effect only reruns when focus changes.
                    scope.launch {
                        players[slot].apply {
                            setMediaItem(MediaItem.fromUri(ch.url))
                            volume = if (slot == focused) 1f else 0f
                            playWhenReady = true
                            prepare()
                        }
                    }
                },
                // Vaciar la celda y detener su reproductor.
                {
                    // Clearing the slot removes the player view. The player itself is stopped and
                    // emptied but kept for reuse in this cell.
                    slots[slot] = null
                    loadingSlot[slot] = false
                    picker = null
                    scope.launch {
                        runCatching {
                            players[slot].stop()
                            players[slot].clearMediaItems()
                            // Restores the volume rule so the next channel in this cell starts
                            // with the right level.
                            players[slot].volume = if (slot == focused) 1f else 0f
                        }
                    }
                },
                { picker = null },
            )
        }
    }
}
