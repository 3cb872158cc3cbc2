/*
 * Shows the TV favourites screen: a top bar, then a loading indicator, an empty-state message, or
 * a vertical list of channel, movie and series sections. All state comes from FavoritesViewModel,
 * which is asked to load once when the screen enters composition. Its loading flag and three lists
 * decide which branch is drawn. Channel pills hand back only the channel id, while poster rows
 * hand back the whole Item, and the caller decides where to navigate. Movies and series share one
 * poster-row helper that differs only in title, list and empty text.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.theme.raidSurface

/**
 * Favoritos: canales + películas + series.
 */
@Composable
fun TvFavoritesScreen(
    onChannel: (channelId: Int) -> Unit,
    onItem: (Item) -> Unit,
    vm: FavoritesViewModel = viewModel(),
) {
    // Re-reads the stores on every return to this screen, so a favourite removed elsewhere (detail,
    // channel list) is gone from the lists.
    LaunchedEffect(Unit) { vm.load() }
    // Counts as empty only after loading has finished and all three lists are empty; if even one
    // list has entries, the sections are shown and each empty section prints its own line instead.
    val empty = !vm.loading && vm.channels.isEmpty() && vm.movies.isEmpty() && vm.series.isEmpty()
    Box(
        Modifier.fillMaxSize().background(raidBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 46.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TvTopBar("Favoritos")

            // Loading is tested before empty, so the lists from the previous load are never judged
            // while a reload is still running.
            when {
                vm.loading -> TvLoading()
                // The message replaces all three sections at once, so there is no list to scroll
                // or focus when nothing is marked.
                empty -> TvError(
                    "Aún no tienes favoritos. Marca canales con MENU, o películas y series con el botón Favorito.",
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(26.dp)) {
                    item { ChannelsSection(vm, onChannel) }
                    item { MoviesSection(vm, onItem) }
                    item { SeriesSection(vm, onItem) }
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        color = raidRed,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}

@Composable
private fun EmptyLine(text: String) {
    Text(
        text = text,
        color = raidMuted,
        fontSize = 14.sp,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

@Composable
private fun ChannelPill(name: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // The background and tvClickable share one shape, so the drawn pill and its clickable shape
    // match.
    Box(
        modifier = Modifier
            .heightIn(min = 70.dp)
            .widthIn(min = 150.dp, max = 230.dp)
            .background(raidSurface, shape)
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The width is capped at 230 dp, so long channel names wrap, and maxLines cuts them at two
        // lines.
        Text(name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2)
    }
}

/** Canales favoritos: una fila de pastillas; OK abre el canal en vivo. */
@Composable
private fun ChannelsSection(vm: FavoritesViewModel, onChannel: (Int) -> Unit) {
    Column {
        SectionHeader("CANALES")
        if (vm.channels.isEmpty()) EmptyLine("Sin canales favoritos.")
        else LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Keying by id keeps each pill's identity stable when a reload removes or reorders
            // channels; ids must be unique, as LazyRow rejects duplicate keys.
            items(vm.channels, key = { it.id }) { ch -> ChannelPill(ch.title) { onChannel(ch.id) } }
        }
    }
}

/**
 * Both wrappers only pick the list and wording from the view model, so any change to layout or
 * behaviour belongs in PosterSection.
 */
@Composable
private fun MoviesSection(vm: FavoritesViewModel, onItem: (Item) -> Unit) =
    PosterSection("PELÍCULAS", vm.movies, "Sin películas favoritas.", onItem)

@Composable
private fun SeriesSection(vm: FavoritesViewModel, onItem: (Item) -> Unit) =
    PosterSection("SERIES", vm.series, "Sin series favoritas.", onItem)

/** Fila de carátulas de una sección; OK abre el detalle. */
@Composable
private fun PosterSection(title: String, items: List<Item>, empty: String, onItem: (Item) -> Unit) {
    Column {
        SectionHeader(title)
        if (items.isEmpty()) EmptyLine(empty)
        else LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Keyed by Item id like the channel row; the tapped Item itself, not an index, goes to
            // onItem, so a list that changes later cannot send the wrong entry.
            items(items, key = { it.id }) { item -> TvPoster(item) { onItem(item) } }
        }
    }
}
