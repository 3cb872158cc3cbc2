/*
 * Shows a TV grid of content items for one kind, optionally narrowed by provider or group, and
 * reports the item the user picks. TvGridScreen gets a view model tied to those three values, asks
 * it to refresh on open and through AutoRefresh, and shows loading, error, empty or a five-column
 * grid based on its state. A snapshot flow watches the last visible grid index and asks the view
 * model for more items near the end of the list. GridPoster draws each tile as a poster image or a
 * placeholder icon, with a one-line title strip over it.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.components.RefreshButton
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.raidBg

@Composable
fun TvGridScreen(
    kind: ContentKind,
    provider: String?,
    group: String?,
    onItem: (Item) -> Unit,
) {
    // The key holds kind, provider and group, so each combination gets its own view model. The
    // string template turns a null provider or group into the text null.
    val vm: GridViewModel = viewModel(key = "grid_${kind}_${provider}_${group}") {
        GridViewModel(kind, provider, group)
    }
    // Provider wins over group. Only when both are null does the kind pick the title.
    val title = provider ?: group ?: if (kind == ContentKind.SERIES) "Series" else "Películas"
    val gridState = rememberLazyGridState()

    AutoRefresh { vm.reload() }
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshOnOpen() }
    // Paginación
    LaunchedEffect(gridState) {
        // The flow emits only when the index changes, so loadMore runs on each change while the
        // condition holds. With 40 items it first fires at index 34. With fewer than seven items,
        // the starting value 0 already meets the threshold.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last ->
                if (last >= vm.items.size - 6) vm.loadMore()
            }
    }

    Column(Modifier.fillMaxSize().background(raidBg).padding(horizontal = 46.dp, vertical = 26.dp)) {
        TvTopBar(title) { RefreshButton(vm.refreshing, { vm.forceRefresh() }) }
        Spacer(Modifier.height(12.dp))
        // Branch order matters: while loading is true, any error or empty list stays hidden.
        when {
            vm.loading -> TvLoading()
            vm.error != null -> TvError(vm.error!!)
            vm.items.isEmpty() -> TvError("Sin resultados.")
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keys must be unique in the grid. Adding the type lets items of different
                    // types share an id.
                    items(vm.items, key = { "${it.type}_${it.id}" }) { item ->
                        GridPoster(item) { onItem(item) }
                    }
                    if (vm.loadingMore) {
                        // The footer spans the whole row of five cells instead of taking one cell.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
                                Text("Cargando más…", color = RaidMuted, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GridPoster(item: Item, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    // Width comes from the grid column, and the 2:3 ratio makes height 1.5 times that width. Clip
    // runs before background, so the fill color gets rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(shape)
            .background(posterColor(item.id))
            .tvClickable(shape) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // A null or blank poster shows the placeholder icon instead of trying to load an image.
        if (!item.poster.isNullOrBlank()) {
            AsyncImage(
                model = item.poster,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(Icons.Filled.Movie, null, tint = Color.White.copy(0.22f), modifier = Modifier.size(30.dp))
        }
        // Título inferior
        Text(
            item.title ?: "—",
            color = Color.White, fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Color.Black.copy(0.62f)).padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}
