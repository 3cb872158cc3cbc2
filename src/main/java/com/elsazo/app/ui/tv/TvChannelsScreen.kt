/*
 * Shows a TV master-detail screen for live channels or events: a category list, a three-column
 * grid of the selected category's channels, and a preview panel. TvChannelsScreen gets a
 * ChannelsViewModel for the mode and refreshes it on entry and through AutoRefresh. In events mode
 * it also runs a 60-second auto-refresh that stops when the screen leaves composition. It then
 * shows loading, error, empty or Content based on the view model's state. Content reads
 * vm.selected to pick the category and keeps a local preview channel that ChannelTile sets on
 * focus, while a tile click passes the channel to onPlay.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.components.RefreshButton
import com.elsazo.app.ui.live.ChannelsViewModel
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidTextSecondary

/** Canales / Eventos TV: master-detail. Categorías a la izquierda; el foco muestra una vista
 *  previa en grande; OK abre el reproductor. Sigue los live-updates en Eventos. */
@Composable
fun TvChannelsScreen(isEvents: Boolean, onPlay: (Channel) -> Unit) {
    // The key gives events and live TV separate ViewModel instances in the same store. With one
    // shared key, both screens would reuse whichever instance was created first, built with that
    // screen's isEvents value.
    val vm = viewModel<ChannelsViewModel>(key = if (isEvents) "tv_events" else "tv_live") {
        ChannelsViewModel(isEvents)
    }
    // A Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshOnOpen() }   // datos frescos al entrar
    AutoRefresh { vm.refreshOnOpen() }   // silent, like the refresh on entry
    // Only events mode starts the periodic refresh. onDispose calls stopAutoRefresh so the timer
    // ends when this screen leaves composition.
    if (isEvents) DisposableEffect(Unit) { vm.startAutoRefresh(60_000); onDispose { vm.stopAutoRefresh() } }

    BrandingBackground {
        when {
            // Order matters: loading wins over a pending error, and an error wins over an empty
            // category list. The else branch is reached only when categories has at least one
            // entry.
            vm.loading -> TvLoading()
            vm.error != null -> TvError(vm.error!!)
            vm.categories.isEmpty() -> TvError("Sin contenido todavía.")
            else -> Content(vm = vm, isEvents = isEvents, onPlay = onPlay)
        }
    }
}

@Composable
private fun Content(vm: ChannelsViewModel, isEvents: Boolean, onPlay: (Channel) -> Unit) {
    // Preview starts as null and is set only when a tile gains focus. It is not cleared when the
    // category changes, so it can still show a channel from the previous category.
    var preview by remember { mutableStateOf<Channel?>(null) }
    val b = ServiceLocator.branding

    // getOrElse covers a selected index outside the list. For example, selected = 5 with 3
    // categories shows categories[0]. first() cannot throw here because the caller only composes
    // Content when categories is non-empty.
    val current = vm.categories.getOrElse(vm.selected) { vm.categories.first() }
    Column(Modifier.fillMaxSize().padding(horizontal = 46.dp, vertical = 30.dp)) {
        TvTopBar(title = if (isEvents) "Eventos" else "TV en vivo") {
            // The button shows vm.refreshing and calls forceRefresh, unlike the silent
            // refreshOnOpen used on entry.
            RefreshButton(refreshing = vm.refreshing, onClick = { vm.forceRefresh() })
        }

        // Lista | Grid | Preview
        Row(Modifier
            .weight(1f) // ocupa el alto restante bajo el TvTopBar
            .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // LISTA (categorías)
            Column(Modifier.width(210.dp).fillMaxHeight()
                .background(Color(0xFF050807), RoundedCornerShape(14.dp)).padding(12.dp)) {
                Text("CATEGORÍAS", color = RaidMuted, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp, bottom = 8.dp))
                LazyColumn {
                    // A row is highlighted when its index equals vm.selected. Changing vm.selected
                    // changes current and so swaps the grid's channels.
                    itemsIndexed(vm.categories) { i, cat ->
                        val active = i == vm.selected
                        // Category rows pass no onFocused callback, so moving focus across them
                        // does not change the category; only a click sets vm.selected = i.
                        Text(cat.category,
                            color = if (active) b.textColor else RaidTextSecondary,
                            fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(if (active) b.accent.copy(alpha = 0.10f) else Color.Transparent)
                                .tvClickable(RoundedCornerShape(8.dp), 1.045f, b.accent,
                                    onClick = { vm.selected = i }).padding(horizontal = 14.dp, vertical = 12.dp))
                    }
                }
            }

            // GRID de canales de la categoría seleccionada
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Three fixed columns share the width left after the 210dp list, the 330dp preview
                // and the two 18dp gaps.
                LazyVerticalGrid(columns = GridCells.Fixed(3),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Focus only updates the preview panel, while a click calls onPlay straight
                    // away, so playback never goes through the preview.
                    items(current.channels) { ch ->
                        ChannelTile(ch, onFocused = { preview = ch }, onClick = { onPlay(ch) })
                    }
                }
            }

            // PREVIEW
            Column(Modifier.width(330.dp).fillMaxHeight()
                .background(b.tileColor, RoundedCornerShape(14.dp))
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                .padding(16.dp)) {
                // The 16:9 box always shows the same play icon; it does not load the focused
                // channel's logo or stream.
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF1D2A3A)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(40.dp),
                        tint = Color.White.copy(alpha = 0.5f))
                }
                // These three texts switch on preview being null: the heading, the title (which
                // falls back to a dash) and the hint.
                Text(if (preview == null) "SELECCIONA UN CANAL" else "VISTA PREVIA",
                    color = b.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 14.dp))
                Text(preview?.title ?: "—", color = b.textColor, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                Text(if (preview == null) "Mueve el foco para previsualizar" else "Pulsa OK para reproducir",
                    color = Color(0xFFC9D2D0), fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

@Composable private fun ChannelTile(ch: Channel, onFocused: () -> Unit, onClick: () -> Unit) {
    val b = ServiceLocator.branding
    val shape = RoundedCornerShape(10.dp)
    // Padding comes after tvClickable, so the clickable, bordered area includes the 12dp inner
    // padding.
    Column(Modifier.fillMaxWidth().background(b.tileColor, shape)
        .tvClickable(shape, borderColor = b.outline, onFocused = onFocused, onClick = onClick)
        .padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // posterColor(ch.id) fills the background behind the logo or the fallback text.
        Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(7.dp))
            .background(posterColor(ch.id)), contentAlignment = Alignment.Center) {
            // isNullOrBlank treats null, empty and whitespace-only logos alike and falls back to
            // text. For example, the title "Deportes 1" shows as "Deport".
            if (!ch.logo.isNullOrBlank()) {
                AsyncImage(model = ch.logo, contentDescription = ch.title,
                    modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
            } else {
                Text(ch.title.take(6), color = Color.White, fontSize = 12.sp)
            }
        }
        // maxLines = 1 keeps every tile's caption to one line, so long titles do not make grid
        // rows uneven in height.
        Text(ch.title, color = b.textColor.copy(alpha = 0.92f), fontSize = 12.sp, maxLines = 1,
            modifier = Modifier.padding(top = 7.dp))
    }
}
