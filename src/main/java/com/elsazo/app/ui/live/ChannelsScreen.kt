/*
 * Shows live channels or sports events as two panes: a sidebar of categories on the left and a
 * grid of channel cards for the chosen category on the right. All state lives in a
 * ChannelsViewModel, one per mode, which the screen asks to refresh on entry, through AutoRefresh
 * and, for events, on a one-minute timer. The view model's loading, error and categories fields
 * decide which of four states is drawn. Its selected index links the sidebar to the grid, and
 * tapping a card passes the Channel to the caller's onPlay.
 */
package com.elsazo.app.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.LiveCategory
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.components.RefreshButton
import com.elsazo.app.ui.tv.posterColor

/** Canales en vivo y eventos deportivos, agrupados por categoría con sidebar. */
@Composable
fun ChannelsScreen(isEvents: Boolean, onPlay: (Channel) -> Unit, section: String? = null) {
    // The key keeps separate view models for events and live. The initializer runs only when no
    // view model exists yet for that key, so a later call with another section but the same
    // isEvents reuses the old instance and its section.
    val vm: ChannelsViewModel = viewModel(key = if (isEvents) "events" else "live") {
        ChannelsViewModel(isEvents, section)
    }
    LaunchedEffect(Unit) { vm.refreshOnOpen() }   // al entrar, datos frescos (sin esperar al ciclo)
    AutoRefresh { vm.refreshOnOpen() }     // recarga automática en segundo plano, sin pantalla de carga
    // Pairing start with stop in DisposableEffect means the 60_000 ms timer runs only while the
    // events screen is composed. Leaving the screen cancels it.
    if (isEvents) DisposableEffect(Unit) { vm.startAutoRefresh(60_000); onDispose { vm.stopAutoRefresh() } }  // eventos: cada minuto

    when {
        // The order matters here. Loading hides any stale error, and the empty message shows only
        // once loading has finished without error. The retry calls load(), while the empty state
        // offers no retry.
        vm.loading -> Loading()
        vm.error != null -> ErrorState(vm.error!!) { vm.load() }
        vm.categories.isEmpty() -> ErrorState("Sin contenido todavía.")
        else -> Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(140.dp).fillMaxHeight().padding(8.dp)) {
                itemsIndexed(vm.categories) { i, cat ->
                    CategoryChip(cat.category, i == vm.selected) { vm.selected = i }
                }
            }
            // getOrNull covers a selected index that points past the end after a refresh shrinks
            // the list. In that case cat is null, the header reads " · 0 canales" and the grid is
            // empty.
            val cat: LiveCategory? = vm.categories.getOrNull(vm.selected)
            Column(Modifier.weight(1f).padding(8.dp)) {
                Row(Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${cat?.category ?: ""} · ${cat?.channels?.size ?: 0} canales",
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    RefreshButton(vm.refreshing, onClick = { vm.forceRefresh() })   // fuerza datos frescos
                }
                // Adaptive fits as many columns of at least 150 dp as the width allows, so 640 dp
                // gives 4 columns of 160 dp.
                LazyVerticalGrid(columns = GridCells.Adaptive(150.dp), modifier = Modifier.fillMaxSize()) {
                    items(cat?.channels ?: emptyList()) { ch ->
                        ChannelCard(ch, onPlayChannel = onPlay)
                    }
                }
            }
        }
    }
}

/** Categoría del sidebar; la seleccionada va resaltada con el color de marca. */
@Composable
private fun CategoryChip(name: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill is rounded. Clickable sits between the outer 3 dp
    // and inner padding, so the touch area matches the filled chip and leaves the gaps between
    // chips untouched.
    Text(
        name,
        color = Color.White, fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 2, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) ServiceLocator.branding.accent.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    )
}

/** Tarjeta de canal: logo (o color del canal) y nombre; tocarla lo reproduce. */
@Composable
private fun ChannelCard(ch: Channel, onPlayChannel: (Channel) -> Unit) {
    Column(
        Modifier.padding(6.dp).clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .clickable { onPlayChannel(ch) }
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The posterColor fill for the channel id is always drawn behind the logo, so a channel
        // without a logo still gets a colored tile.
        Box(Modifier.fillMaxWidth().height(60.dp).clip(RoundedCornerShape(7.dp)).background(posterColor(ch.id)),
            contentAlignment = Alignment.Center) {
            // A null or blank logo skips the image request entirely. Fit keeps the whole logo
            // visible inside the 4 dp inset.
            if (!ch.logo.isNullOrBlank()) {
                AsyncImage(ch.logo, ch.title, Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
            }
        }
        Text(ch.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp))
    }
}
